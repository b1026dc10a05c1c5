/*
 * Gathers device facts for the SDK: a fingerprint, a per-install id, model, name, OS version, SIM
 * operator and screen size. Every getter reads the platform on each call, except getDeviceID,
 * which keeps its first result in SharedPreferences. Lookup failures give empty strings or
 * fallbacks rather than exceptions.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.landaren.platform.account.oversea.sdk.internal.shared.devicefp.DeviceFPSafeHolder
import java.util.UUID

object DeviceUtils {
    private const val PREF_NAME = "porte_os_device"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * The fingerprint from the device fingerprint SDK, or "" before it has one.
     */
    fun getDeviceFP(): String = DeviceFPSafeHolder.getInstance()?.getDeviceFp() ?: ""

    /**
     * A UUID made on first use and kept for the install (derived from ANDROID_ID when there is
     * one, so it survives clearing the SDK's data).
     */
    @SuppressLint("HardwareIds")
    @Synchronized
    fun getDeviceID(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A stored id wins, so once saved the value stays the same for as long as the preference
        // exists.
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        // nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID always maps to the
        // same id. Without an ANDROID_ID a random UUID is used, and it is lost along with the
        // preference.
        val id = if (androidId.isNullOrEmpty()) {
            UUID.randomUUID().toString()
        } else {
            UUID.nameUUIDFromBytes(androidId.toByteArray()).toString()
        }
        // apply updates the in-memory preferences at once. Together with @Synchronized, this means
        // two first calls in one process cannot mint different ids.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    fun getDeviceModel(): String = Build.MODEL ?: ""

    fun getDeviceName(context: Context?): String {
        val name = context?.let {
            try {
                // Any lookup failure becomes null here, so the fallback below takes over.
                Settings.Global.getString(it.contentResolver, "device_name")
            } catch (e: Exception) {
                null
            }
        }
        // With no context or no setting, manufacturer and model are joined: manufacturer "M" and
        // model "X1" give "M X1". trim drops the space when the manufacturer is empty.
        return if (name.isNullOrEmpty()) "${Build.MANUFACTURER} ${Build.MODEL}".trim() else name
    }

    /**
     * Example: release "14" gives "Android 14".
     */
    fun getDeviceVersion(): String = "Android ${Build.VERSION.RELEASE}"

    /**
     * The SIM operator code (MCC+MNC), or "" when there is none.
     */
    fun getOperatorType(context: Context): String = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simOperator ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * Both sizes are raw pixel counts taken from the context's resources.
     */
    fun getScreenResolutionX(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenResolutionY(context: Context): Int = context.resources.displayMetrics.heightPixels
}
