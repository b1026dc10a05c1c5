package com.landaren.platform.utilities

import java.util.UUID

/**
 * The id that ties together the requests and tracking events of one login. It stays the same
 * until [renewLoginLifecycleId] starts a new one.
 */
object LifecycleIdHelper {
    @Volatile
    private var loginLifecycleId: String = UUID.randomUUID().toString()

    fun getLoginLifecycleId(): String = loginLifecycleId

    fun renewLoginLifecycleId(): String {
        loginLifecycleId = UUID.randomUUID().toString()
        return loginLifecycleId
    }
}
