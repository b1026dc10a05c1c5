// Stand-in for the Google / Facebook / Twitter sign-in services (their SDKs and consent screens), which can't be
// had here: signing a user in at a third party gives the token the app hands to the account server, recorded in
// the stand-in server's state the same way the stand-in OAuth page records it (StandInState.thirdPartyTokens).
package standin.thirdparty

import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import standin.server.StandInServer
import standin.server.ThirdPartyUser
import java.util.UUID

object StandInThirdPartySignIn {

    /**
     * Signs userId in at the third party of this type, with the email the third party gives for the user (if any);
     * the returned token is what the app logs in with.
     */
    fun signIn(server: StandInServer, type: ThirdPartyType, userId: String, email: String? = null): String {
        val typeName = type.name.lowercase()
        val token = "$typeName-$userId-" + UUID.randomUUID().toString().replace("-", "")
        // Unlike real Google, Facebook and Twitter sign-in, no consent screen is shown: the token
        // is recorded at once.
        server.state.thirdPartyTokens[token] = ThirdPartyUser(typeName, userId, email)
        return token
    }
}
