/*
 * Specialises the progress subscriber for login answers: entities go to call0 and errors go
 * through an overridable hook.
 */
package com.dalvivex.sdk.platform.common.http

import com.dalvivex.sdk.platform.entity.PhoneLoginEntity

/** A login request's subscriber: progress while it runs, the login entity to [call0], an error to [handleOnError]. */
abstract class PhoneLoginEntityProgressSubscriber : OverSeaProgressSubscriber<PhoneLoginEntity>() {
    abstract fun call0(phoneLoginEntity: PhoneLoginEntity)

    /**
     * The default keeps the dialog dismissal and the toast; an override that skips super leaves
     * both out.
     */
    open fun handleOnError(throwable: Throwable) = super.onError(throwable)

    override fun call(t: PhoneLoginEntity) = call0(t)

    override fun onError(e: Throwable) = handleOnError(e)
}
