/*
 * The host implements getExtendedTrackingParams; both keys and values are plain strings.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

/**
 * Extra parameters the host adds to every tracking event.
 */
interface IExtendedTrackingParamProvider {
    fun getExtendedTrackingParams(): Map<String, String>
}
