// Stand-in for the game SDK's own server (the login service behind ComboNetClient's URL ids "tokenVerify",
// "guestLogin" and "accountLogin"), which can't be had here. It answers from StandInState's accounts.
package standin.server

import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils

/**
 * Flags read on an account: "device_grant" (this device must be granted first: answers a
 * device_grant_ticket), "deactivated" (the account must be reactivated: answers a reactivate_ticket),
 * "device_remind" (the new-device reminder). Extra read: "country", "mobile", "identity_card".
 * The game token is the account's token of kind "game_token" (shared with the pay and device-grant routes).
 */
fun StandInServer.installGameRoutes() {
    route("/combo/granter/login/checkUserState") { call ->
        val body = call.json()
        val uid = body.get("uid")?.asString.orEmpty()
        val token = body.get("token")?.asString.orEmpty()
        val account = state.byToken(GAME_TOKEN, token)
            ?.takeIf { it.aid.toString() == uid }
            ?: return@route envelope(ApiContract.RET_TOKEN_INVALID, "token invalid, please login again")
        ok(gameLoginData(account, token))
    }

    route("/combo/granter/login/guestLogin") { call ->
        val fields = signedFields(call) ?: return@route envelope(ApiContract.RET_SIGN_ERROR, "sign error")
        val device = fields["device"].orEmpty()
        if (device.isEmpty()) return@route envelope(ApiContract.RET_ACCOUNT_ERROR, "device missing")
        val guest = synchronized(state.accounts) { state.accounts.firstOrNull { it.extra["guest_device"] == device } }
            ?: state.addAccount("", "", "Guest").also { it.extra["guest_device"] = device }
        ok(gameLoginData(guest))
    }

    route("/combo/granter/login/login") { call ->
        val fields = signedFields(call) ?: return@route envelope(ApiContract.RET_SIGN_ERROR, "sign error")
        val name = fields["account"].orEmpty()
        val account = state.byName(name)?.takeIf { name.isNotEmpty() && it.extra["guest_device"] == null && it.password == fields["password"] }
            ?: return@route envelope(ApiContract.RET_ACCOUNT_ERROR, "account or password error")
        val token = if ("deactivated" in account.flags) "" else state.issueToken(account, GAME_TOKEN)
        ok(gameLoginData(account, token))
    }
}

private const val GAME_TOKEN = "game_token"

/** The game's key as its server keeps it: the same as the app's "game_key" setting. */
private const val GAME_KEY = "napvn-game-key"

/** The request's fields when its sign (HMAC of the game key) is right, else null. */
private fun signedFields(call: Call): Map<String, String>? {
    val fields = call.json().entrySet().associate { it.key to (if (it.value.isJsonNull) "" else it.value.asString) }
    val sign = fields["sign"] ?: return null
    return fields.takeIf { HttpCompleteUtils.sign(it, GAME_KEY) == sign }
}

/** The "data" of a game login answer (PhoneLoginEntity), by default with a new game token. */
fun StandInServer.gameLoginData(
    account: StandInAccount,
    token: String = state.issueToken(account, GAME_TOKEN)
): Map<String, Any> {
    val guest = account.extra["guest_device"] != null
    val grant = "device_grant" in account.flags
    return mapOf(
        "account" to mapOf(
            "uid" to account.aid.toString(),
            "name" to account.name,
            "token" to token,
            "type" to if (guest) 3 else 2,
            "country" to (account.extra["country"] as? String ?: "US"),
            "email" to account.email,
            "mobile" to (account.extra["mobile"] as? String ?: ""),
            "identity_card" to (account.extra["identity_card"] as? String ?: ""),
            "is_email_verify" to if (account.email.isEmpty()) "0" else "1",
            "device_grant_ticket" to if (grant) state.issueToken(account, "device_grant_ticket") else "",
            "reactivate_ticket" to if ("deactivated" in account.flags) state.issueToken(account, "reactivate_ticket") else "",
            "device_remind" to ("device_remind" in account.flags)
        ),
        "device_grant_required" to grant
    )
}
