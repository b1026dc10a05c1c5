/*
 * Order and payment reports, each given as a free-form map of params.
 */
package com.landaren.combo.interf

/** Typed API of the "attribution" module (not part of this app, so ComboInternal answers null). */
interface IAttributionInternal {
    fun reportOrder(params: Map<String, Any?>)

    fun reportPay(params: Map<String, Any?>)
}
