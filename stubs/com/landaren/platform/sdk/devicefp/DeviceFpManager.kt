// Stand-in for the vendor's device-fingerprint SDK (com.landaren.platform.sdk.devicefp), which is
// not available here and asks the vendor's server for a fingerprint. This stand-in computes the
// fingerprint on the device from the config and the device's build fields, keeps it in shared
// preferences, and announces it to the registered listeners.
package com.landaren.platform.sdk.devicefp

import android.content.Context
import android.os.Build
import java.security.MessageDigest

enum class Env { PROD, TEST, UE }

interface DeviceFpLogger {
    fun log(msg: String)
}

interface FingerprintChangeListener {
    fun onFingerprintChanged(deviceFp: String)
}

class Config(
    val gameBiz: String,
    val deviceId: String,
    val platform: String,
    val sourceDeviceId: String,
    val env: Env
)

class ConfigBuilder(private val gameBiz: String) {
    private var deviceId = ""
    private var platform = ""
    private var sourceDeviceId = ""
    private var env = Env.PROD

    fun deviceId(deviceId: String) = apply { this.deviceId = deviceId }
    fun platform(platform: String) = apply { this.platform = platform }
    fun sourceDeviceId(sourceDeviceId: String) = apply { this.sourceDeviceId = sourceDeviceId }
    fun env(env: Env) = apply { this.env = env }
    fun build() = Config(gameBiz, deviceId, platform, sourceDeviceId, env)
}

class DeviceFpManager private constructor() {
    private var context: Context? = null
    private var logger: DeviceFpLogger? = null
    private val listeners = mutableListOf<FingerprintChangeListener>()

    @Volatile
    private var deviceFp: String = ""

    fun init(context: Context) {
        this.context = context.applicationContext
        deviceFp = prefs()?.getString(KEY_FP, "") ?: ""
    }

    fun setLogger(logger: DeviceFpLogger?) {
        this.logger = logger
    }

    fun getDeviceFp(): String = deviceFp

    /**
     * Computes the fingerprint for this device and config. The same device and config give the
     * same fingerprint; a new one is stored and announced.
     */
    fun generateWithConfig(config: Config) {
        val source = listOf(
            config.gameBiz, config.deviceId, config.platform, config.sourceDeviceId, config.env.name,
            Build.BRAND, Build.MODEL, Build.MANUFACTURER, Build.FINGERPRINT, Build.VERSION.SDK_INT.toString()
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        val fp = digest.joinToString("") { "%02x".format(it) }.take(FP_LENGTH)
        logger?.log("device fp generated for ${config.gameBiz}/${config.env}: $fp")
        if (fp == deviceFp) return
        deviceFp = fp
        prefs()?.edit()?.putString(KEY_FP, fp)?.apply()
        synchronized(listeners) { listeners.toList() }.forEach { it.onFingerprintChanged(fp) }
    }

    /**
     * A new listener hears the current fingerprint at once when there is one.
     */
    fun registerFingerprintChangeListener(listener: FingerprintChangeListener) {
        synchronized(listeners) { listeners.add(listener) }
        if (deviceFp.isNotEmpty()) listener.onFingerprintChanged(deviceFp)
    }

    private fun prefs() = context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_NAME = "device_fp_standin"
        private const val KEY_FP = "device_fp"
        private const val FP_LENGTH = 13
        private val instance = DeviceFpManager()

        @JvmStatic
        fun getInstance(): DeviceFpManager = instance
    }
}
