/*
 * These are the fields that identify a trace event.
 */
package com.landaren.combo.base

/** A business trace event: id, name, type and stage. */
interface IComboTraceEvent {
    val eventId: Int
    val eventName: String
    val type: Int
    val stage: Int
}
