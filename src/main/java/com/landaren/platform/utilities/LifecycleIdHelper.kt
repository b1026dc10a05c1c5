/*
 * Hands out one random UUID, made when the object is first used and kept until the process ends.
 */
package com.landaren.platform.utilities

import java.util.UUID

/** The id that ties together the requests and tracking events of the logins of this process. */
object LifecycleIdHelper {
    private val loginLifecycleId: String = UUID.randomUUID().toString()

    fun getLoginLifecycleId(): String = loginLifecycleId
}
