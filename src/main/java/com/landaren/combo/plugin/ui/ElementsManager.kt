/*
 * Keeps insertion order, so elements() lists elements in order of first request; both methods lock
 * the instance.
 */
package com.landaren.combo.plugin.ui

/** The elements of one interface event, created on first use by id. */
class ElementsManager {
    private val elements = LinkedHashMap<String, ComboElement>()

    @Synchronized
    fun getElement(id: String): ComboElement = elements.getOrPut(id) { ComboElement(id) }

    @Synchronized
    fun elements(): List<ComboElement> = elements.values.toList()
}
