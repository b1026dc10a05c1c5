/*
 * Holds the prod config and notifies the registered callbacks on each update. A callback
 * registered after the first update is called at once with the current map, and every later update
 * calls all callbacks again.
 */
package com.landaren.combo.config

/**
 * The framework's config store. The prod config arrives as one map (from the app or the config
 * service) through [ConfigClient.update]; modules wait for it with registerConfigReadyCallback.
 */
object ConfigCenter {

    /** Called once the config is there (at once when it already is). */
    interface IConfigReadyCallback {
        fun onConfigReady(config: Map<String, Any?>)
    }

    class ConfigClient {
        @Volatile
        var config: Map<String, Any?> = emptyMap()
            private set
        private var isReady = false
        private val callbacks = mutableListOf<IConfigReadyCallback>()

        fun registerConfigReadyCallback(callback: IConfigReadyCallback) {
            val ready = synchronized(callbacks) {
                callbacks.add(callback)
                isReady
            }
            // The immediate call runs on the registering thread, outside the lock.
            if (ready) callback.onConfigReady(config)
        }

        fun update(newConfig: Map<String, Any?>) {
            val list = synchronized(callbacks) {
                // The map is copied, so later changes to the caller's map do not reach the stored
                // config.
                config = HashMap(newConfig)
                isReady = true
                callbacks.toList()
            }
            // Callbacks run on the updating thread after the lock is released, each getting the
            // same stored map.
            list.forEach { it.onConfigReady(config) }
        }
    }

    private val prod = ConfigClient()

    @JvmStatic
    fun prodConfig(): ConfigClient = prod
}
