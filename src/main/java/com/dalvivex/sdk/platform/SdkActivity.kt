/*
 * Hosts one SdkPage at a time: the page class is loaded by name from the intent, built through its
 * no-arg constructor, and driven by the activity's create, back and destroy calls. A missing or
 * wrong class ends the activity instead of leaving it empty.
 */
package com.dalvivex.sdk.platform

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.landaRen.support.utils.LogUtils

/** Hosts the SDK page whose class name is in the "model" extra (pages may read "activity_bundle"). */
class SdkActivity : Activity() {
    var page: SdkPage? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showPage(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // showPage reads getIntent, so the new intent must be stored first; the old page is
        // destroyed before it is replaced.
        setIntent(intent)
        page?.onDestroy()
        showPage(null)
    }

    private fun showPage(savedInstanceState: Bundle?) {
        val model = intent.getStringExtra("model")
        page = try {
            Class.forName(model ?: "").getDeclaredConstructor().newInstance() as SdkPage
        } catch (e: Exception) {
            LogUtils.w("SdkActivity: no page $model: $e")
            null
        }
        val p = page
        if (p == null) finish() else p.onCreate(this, savedInstanceState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (page?.onBackPressed() != true) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        page?.onDestroy()
        page = null
        super.onDestroy()
    }
}
