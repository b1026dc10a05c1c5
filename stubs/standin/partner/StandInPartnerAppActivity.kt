// Stand-in for the partner app of the cross-app sign-in, which can't be had here: it answers the game's
// `hoyolabauth://signin` intent as the partner app does, with the deep link back to the game
// (`torvinor<package without dots>://auth?actionTicket=<AES-encrypted ticket>&lifecycleId=<the request's id>`).
// The ticket is issued in the stand-in server's state for the account signed in to the partner app, as the server's
// create_auth_ticket_by_stoken route issues it (ticket kind "auth_ticket", for the game's package and authorize key).
package standin.partner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.landaren.platform.account.oversea.sdk.AuthData
import com.landaren.platform.utilities.AESUtils
import standin.server.StandInAccount
import standin.server.StandInServer

class StandInPartnerAppActivity : Activity() {

    companion object {
        /** The stand-in server, and the account signed in to the partner app (none: the user did not sign in). */
        @JvmStatic
        var server: StandInServer? = null

        @JvmStatic
        var signedInAccount: StandInAccount? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val authData = intent.getSerializableExtra("authData") as? AuthData
        if (authData != null) {
            val back = Uri.Builder()
                .scheme("torvinor" + authData.entrancePackageName.replace(".", ""))
                .authority("auth")
            val account = signedInAccount
            val state = server?.state
            // Without a signed-in account or an authorize key there is no ticket, and the game refuses the reply.
            if (account != null && state != null && authData.authorizedKey.isNotEmpty()) {
                val ticket = state.newTicket(
                    "auth_ticket", account.aid,
                    mapOf("package_name" to authData.entrancePackageName, "authorize_key" to authData.authorizedKey)
                )
                back.appendQueryParameter("actionTicket", AESUtils.encrypt(ticket))
            }
            back.appendQueryParameter("lifecycleId", authData.lifecycleId)
            startActivity(
                Intent(Intent.ACTION_VIEW, back.build())
                    .setPackage(authData.entrancePackageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        finish()
    }
}
