/*
 * Rebuilds the pay client from the launching intent's "pay" extra and starts its flow with a fresh
 * PayModel. On destroy it stops a Google flow's subscription before terminating the client.
 */
package com.dalvivex.sdk.platform.module.pay

import android.os.Bundle
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.SdkPage
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.ExtendGooglePayClient

/** The pay page hosted by SdkActivity: runs the client's pay flow, and ends an open payment when it closes. */
class PayActivity : SdkPage {
    private var client: AbstractPayClient? = null

    override fun onCreate(activity: SdkActivity, savedInstanceState: Bundle?) {
        // The cast throws if the extra is missing or is not an AbstractPayClient; live decides
        // which instance is used.
        client = AbstractPayClient.live(activity.intent.getSerializableExtra("pay") as AbstractPayClient)
        client?.startPayFlow(activity, PayModel())
    }

    override fun onDestroy() {
        (client as? ExtendGooglePayClient)?.flow?.unsubscribe()
        client?.terminate()
    }
}
