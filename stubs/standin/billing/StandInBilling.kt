// Stand-in for Google Play Billing (the store's billing service), which can't be had here.
// It answers unpaid: a purchase ends as canceled by the user, unless a test's own call has set
// [completePurchases]; then the purchase is made and its token is handed back.
package standin.billing

import android.app.Activity
import java.util.UUID

object StandInBilling {
    /** Only a test's own call sets this. */
    @Volatile
    var completePurchases = false

    /** The purchases made so far (product id to purchase token), newest last. */
    val purchases: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    /** Launches the purchase of [productId] for the order [orderNo]; the answer is a purchase token, or null when unpaid. */
    fun launchPurchase(activity: Activity, productId: String, orderNo: String, onResult: (purchaseToken: String?) -> Unit) {
        activity.runOnUiThread {
            if (!completePurchases) {
                onResult(null)
            } else {
                val token = "$orderNo.${UUID.randomUUID()}"
                purchases += productId to token
                onResult(token)
            }
        }
    }
}
