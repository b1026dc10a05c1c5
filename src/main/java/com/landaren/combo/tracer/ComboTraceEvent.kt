package com.landaren.combo.tracer

import com.landaren.combo.base.IComboTraceEvent

/** A business trace event; the game SDK subclasses it per event kind. */
open class ComboTraceEvent(
    override val eventId: Int,
    override val eventName: String,
    override val type: Int,
    override val stage: Int
) : IComboTraceEvent
