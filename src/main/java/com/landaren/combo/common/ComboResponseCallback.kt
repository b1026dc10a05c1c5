/*
 * ComboNetClient calls exactly one of these per request, on the main thread; the code is the
 * retcode, the HTTP status or -1.
 */
package com.landaren.combo.common

/**
 * Answer of a ComboNetClient request. T is read from the callback's generic type, so an anonymous
 * subclass names the entity type: `new ComboResponseCallback<PhoneLoginEntity>() {...}`.
 */
interface ComboResponseCallback<T> {
    fun onFailure(code: Int, e: Throwable)

    fun onSuccess(entity: T?)
}
