// Stand-in for the account server (sign-in, sign-up, tokens, action tickets, A/B test, static config and report
// upload), which can't be had here. Every answer is computed from the request and the server's state
// (StandInState): passwords are checked after decrypting them with the private key of the project's RSA key pair,
// and each challenge is armed by a flag on the account (or a server-wide flag in StandInState.flags):
//   "captcha", "risk_verify" (verify on a web page), "risk_verify_captcha" (verify by captcha in the SDK),
//   "protective_ban", "ban", "risk_rejected", "vn_realname", "deactivated", "bind_email", "need_set_password";
//   server-wide only: "captcha_sign_up", "third_party_optimization".
// Retcodes and JSON names are the account SDK's own (CommonResponse, sdk/data/remote/entity).
package standin.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.landaren.platform.account.oversea.sdk.LandaDorProducts
import com.landaren.platform.account.oversea.sdk.data.remote.entity.TokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import standin.captcha.StandInCaptcha
import java.net.URLEncoder
import java.util.UUID

/** The verify method an email sign-up ticket needs: a code sent to the email. */
private const val VERIFY_METHOD_EMAIL = 1

private val FEATURE_SWITCHES = listOf(
    "email_sign_up", "forgot_password", "third_party_google", "third_party_facebook", "third_party_twitter",
    "third_party_apple", "account_deletion", "captcha", "ui_v2",
)

private val gson = Gson()

fun StandInServer.installAccountRoutes() {
    route("/account/api/login_by_password") { loginByPassword(it) }
    route("/account/api/login_by_thirdparty") { loginByThirdParty(it) }
    route("/account/api/login_by_auth_ticket") { loginByAuthTicket(it) }
    route("/account/api/reactivate_account") { reactivateAccount(it) }
    route("/account/api/bind_thirdparty_by_stoken") { bindThirdPartyBySToken(it) }
    route("/account/api/register_by_thirdparty") { registerByThirdParty(it) }
    route("/account/api/register_by_email") { registerByEmail(it) }
    route("/account/api/sign_out") { signOut(it) }
    route("/verifier/api/get_action_ticket_info") { getActionTicketInfo(it) }
    route("/verifier/api/create_auth_ticket_by_stoken") { createAuthTicket(it) }
    route("/verifier/api/create_action_ticket") { createActionTicket(it) }
    route("/verifier/api/create_email_captcha") { createEmailCaptcha(it) }
    route("/verifier/api/verify_action_ticket") { verifyActionTicket(it) }
    route("/verifier/api/verify_risk_by_captcha") { verifyRiskByCaptcha(it) }
    route("/token/api/get_by_stoken") { call ->
        val account = cookieAccount(call, "stoken") ?: return@route tokenInvalid()
        ok(exchangeData(account, call.json().ints("dst_token_types")))
    }
    route("/token/api/verify_stoken") { call ->
        val account = cookieAccount(call, "stoken") ?: return@route tokenInvalid()
        realName(call, account) ?: ok(mapOf("account" to accountInfo(account)))
    }
    route("/token/api/verify_cookie_token") { call ->
        cookieAccount(call, "cookie_token", "account_id")?.let { ok(mapOf("aid" to "${it.aid}")) } ?: tokenInvalid()
    }
    route("/token/api/verify_ltoken") { call ->
        cookieAccount(call, "ltoken", "ltuid")?.let { ok(mapOf("aid" to "${it.aid}")) } ?: tokenInvalid()
    }
    route("/token/api/get_action_ticket_by_stoken") { getActionTicketBySToken(it) }
    route("/token/api/get_by_game_token") { call ->
        val body = call.json()
        val account = state.byToken("game_token", body.str("game_token"))
            ?.takeIf { it.aid.toString() == body.str("account_id") } ?: return@route tokenInvalid()
        realName(call, account) ?: ok(exchangeData(account, body.ints("dst_token_types")))
    }
    route("/token/api/get_cross_token_url") { getCrossTokenUrl(it) }
    route("/abtest/api/experiments") { abTest(it) }
    route("/static/feature_switch") { call ->
        val known = LandaDorProducts.entries.any { it.name == call.query["product"] }
        val appIds = listOfNotNull(call.query["app_id"]?.takeIf { it.isNotEmpty() })
        ok(FEATURE_SWITCHES.associateWith { mapOf("list" to appIds, "enable" to (known && it !in state.disabledSwitches)) })
    }
    route("/loginsdk/diagnosticConfig") {
        ok(mapOf("enabled" to state.diagnosticsEnabled, "disabled_paths" to state.diagnosticsDisabledPaths.toList()))
    }
    route("/loginsdk/dataUpload*") { call ->
        val batch = runCatching { JsonParser.parseString(call.body) }.getOrNull()
        if (batch == null || !(batch.isJsonArray || batch.isJsonObject)) {
            return@route envelope(CommonResponse.RETCODE_BAD_REQUEST, "report body is not JSON")
        }
        state.reports += call.body
        ok(mapOf("count" to if (batch.isJsonArray) batch.asJsonArray.size() else 1))
    }
}

/** The data of a sign-in answer for [account], with fresh tokens, plus [extra] fields. */
fun StandInServer.loginData(account: StandInAccount, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> =
    mapOf(
        "account" to accountInfo(account),
        "tokens" to listOf(
            mapOf("token_type" to TokenEntity.TYPE_STOKEN, "token" to state.issueToken(account, "stoken")),
            mapOf("token_type" to TokenEntity.TYPE_COOKIE_TOKEN, "token" to state.issueToken(account, "cookie_token")),
            mapOf("token_type" to TokenEntity.TYPE_LTOKEN, "token" to state.issueToken(account, "ltoken")),
        ),
        // A sign-in gives the game its token too, which the game server then checks.
        "game_token" to state.issueToken(account, "game_token"),
    ) + extra

private fun StandInServer.loginByPassword(call: Call): Reply {
    val body = call.json()
    val name = StandInCrypto.decrypt(body.str("account"))
    val password = StandInCrypto.decrypt(body.str("password"))
    if (name == null || password == null) {
        return envelope(CommonResponse.RETCODE_BAD_REQUEST, "account or password not encrypted with the server key")
    }
    val account = state.byName(name)
    if (armed(account, "captcha")) captcha(call, account)?.let { return it }
    return when {
        account == null -> envelope(CommonResponse.RETCODE_WRONG_ACCOUNT_PASSWORD, "wrong account or password")
        account.password.isEmpty() || armed(account, "need_set_password") ->
            envelope(CommonResponse.RETCODE_NEED_SET_PASSWORD, "set a password for this account first")
        account.password != password -> envelope(CommonResponse.RETCODE_WRONG_ACCOUNT_PASSWORD, "wrong account or password")
        else -> gates(call, account) ?: signedIn(account)
    }
}

/**
 * A third-party sign-in: the account linked to the third-party user; else, when the third party's email already
 * has an account (or the server asks for it), a ticket to link or create one; else a new account.
 */
private fun StandInServer.loginByThirdParty(call: Call): Reply {
    val body = call.json()
    val user = thirdPartyUser(body.str("token"))?.takeIf { it.type.equals(body.str("thirdparty_type"), true) }
        ?: return envelope(CommonResponse.RETCODE_TOKEN_INVALID, "third-party token invalid")
    val code = typeCode(user.type) ?: return envelope(CommonResponse.RETCODE_BAD_REQUEST, "unknown third party")
    val linked = state.accounts.firstOrNull { it.thirdParties[code] == user.userId }
    val email = user.email.orEmpty()
    return when {
        linked != null -> gates(call, linked) ?: signedIn(linked, mapOf("action_type" to "login"))
        email.isNotEmpty() && (state.byName(email) != null || "third_party_optimization" in state.flags) -> ok(
            mapOf(
                "bind_third_party_action_ticket" to state.newTicket(
                    "bind_thirdparty", 0, mapOf("type" to user.type, "user_id" to user.userId, "email" to email)
                ),
                "action_type" to "bind_thirdparty",
            )
        )
        else -> {
            val account = state.addAccount(email, "", name = "${user.type}_${user.userId}")
            account.thirdParties[code] = user.userId
            ok(loginData(account, mapOf("action_type" to "regist_by_third_party")))
        }
    }
}

private fun StandInServer.loginByAuthTicket(call: Call): Reply {
    val value = call.json().str("ticket")
    val account = state.ticket("auth_ticket", value)?.let { state.account(it.aid) }
        ?: return envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "auth ticket invalid")
    if (armed(account, "captcha")) captcha(call, account)?.let { return it }
    gates(call, account)?.let { return it }
    state.tickets.remove(value)
    return signedIn(account)
}

private fun StandInServer.reactivateAccount(call: Call): Reply {
    val value = call.json().str("action_ticket")
    val account = state.ticket("reactivate", value)?.let { state.account(it.aid) }
        ?: return envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "reactivate ticket invalid")
    gates(call, account)?.let { return it }
    state.tickets.remove(value)
    account.flags.remove("deactivated")
    return ok(loginData(account))
}

private fun StandInServer.bindThirdPartyBySToken(call: Call): Reply {
    val account = cookieAccount(call, "stoken") ?: return tokenInvalid()
    val value = call.json().str("action_ticket")
    val ticket = state.ticket("bind_thirdparty", value)
        ?: return envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "bind ticket invalid")
    val code = typeCode(ticket.data["type"].orEmpty()) ?: return envelope(CommonResponse.RETCODE_BAD_REQUEST, "unknown third party")
    val userId = ticket.data["user_id"].orEmpty()
    if (state.accounts.any { it !== account && it.thirdParties[code] == userId } || (account.thirdParties[code] ?: userId) != userId) {
        return envelope(CommonResponse.RETCODE_THIRD_PARTY_BIND_ERROR, "this third-party account is bound to another account")
    }
    account.thirdParties[code] = userId
    state.tickets.remove(value)
    return ok(exchangeData(account, listOf(TokenEntity.TYPE_STOKEN, TokenEntity.TYPE_COOKIE_TOKEN, TokenEntity.TYPE_LTOKEN)))
}

private fun StandInServer.registerByThirdParty(call: Call): Reply {
    val body = call.json()
    val value = body.str("action_ticket")
    val ticket = state.ticket("bind_thirdparty", value)
        ?: return envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "bind ticket invalid")
    val password = body.str("password").takeIf { it.isNotEmpty() }?.let {
        StandInCrypto.decrypt(it) ?: return envelope(CommonResponse.RETCODE_BAD_REQUEST, "password not encrypted with the server key")
    }
    val email = ticket.data["email"].orEmpty()
    val code = typeCode(ticket.data["type"].orEmpty()) ?: return envelope(CommonResponse.RETCODE_BAD_REQUEST, "unknown third party")
    return when {
        password != null && !strong(password) -> envelope(CommonResponse.RETCODE_NEED_STRONG_PASSWORD, "password too weak")
        state.byName(email) != null -> envelope(CommonResponse.RETCODE_EMAIL_REGISTERED, "email already registered")
        else -> {
            val account = state.addAccount(email, password.orEmpty())
            account.thirdParties[code] = ticket.data["user_id"].orEmpty()
            state.tickets.remove(value)
            ok(loginData(account, mapOf("action_type" to "regist_by_third_party")))
        }
    }
}

private fun StandInServer.registerByEmail(call: Call): Reply {
    val body = call.json()
    val value = body.str("action_ticket")
    val ticket = state.ticket("regist_by_email", value)?.takeIf { it.verified }
        ?: return envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "sign-up ticket invalid or not verified")
    val email = StandInCrypto.decrypt(body.str("email"))
    val password = StandInCrypto.decrypt(body.str("password"))
    return when {
        email == null || password == null -> envelope(CommonResponse.RETCODE_BAD_REQUEST, "email or password not encrypted with the server key")
        !email.equals(ticket.data["email"], true) -> envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "ticket is for another email")
        !strong(password) -> envelope(CommonResponse.RETCODE_NEED_STRONG_PASSWORD, "password too weak")
        state.byName(email) != null -> envelope(CommonResponse.RETCODE_EMAIL_REGISTERED, "email already registered")
        else -> {
            state.tickets.remove(value)
            ok(loginData(state.addAccount(email, password)))
        }
    }
}

private fun StandInServer.signOut(call: Call): Reply {
    val body = call.json()
    val token = (body.get("token") as? JsonObject)?.str("token").orEmpty()
    val account = state.byToken("stoken", token)?.takeIf { it.mid == body.str("mid") } ?: return tokenInvalid()
    listOf("stoken", "cookie_token", "ltoken").forEach { account.tokens.remove(it) }
    return ok(emptyMap<String, Any>())
}

private fun StandInServer.getActionTicketInfo(call: Call): Reply {
    val body = call.json()
    val ticket = state.ticket(body.str("action_type"), body.str("action_ticket"))
        ?: return envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "action ticket invalid")
    val email = ticket.data["email"].orEmpty()
    return ok(
        mapOf(
            "bind_third_party_ext" to mapOf(
                "third_party_email_bounded" to (state.byName(email) != null),
                "third_party_email" to email,
            )
        )
    )
}

private fun StandInServer.createAuthTicket(call: Call): Reply {
    val account = cookieAccount(call, "stoken") ?: return tokenInvalid()
    val body = call.json()
    val packageName = body.str("package_name")
    val key = body.str("authorize_key")
    if (packageName.isEmpty() || key.isEmpty()) return envelope(CommonResponse.RETCODE_BAD_REQUEST, "package_name or authorize_key missing")
    val ticket = state.newTicket("auth_ticket", account.aid, mapOf("package_name" to packageName, "authorize_key" to key))
    return ok(
        mapOf(
            "auth_ticket" to ticket,
            "user_info" to mapOf(
                "email" to account.email,
                "account_name" to account.name,
                "links" to account.thirdParties.values.map { mapOf("nickname" to it) },
            ),
        )
    )
}

private fun StandInServer.createActionTicket(call: Call): Reply {
    val body = call.json()
    if (body.str("action_type") != "regist_by_email") return envelope(CommonResponse.RETCODE_BAD_REQUEST, "unknown action_type")
    val email = StandInCrypto.decrypt(body.str("account"))
        ?: return envelope(CommonResponse.RETCODE_BAD_REQUEST, "account not encrypted with the server key")
    if ("captcha_sign_up" in state.flags) captcha(call)?.let { return it }
    return when {
        !email.contains('@') -> envelope(CommonResponse.RETCODE_BAD_REQUEST, "not an email")
        state.byName(email) != null -> envelope(CommonResponse.RETCODE_EMAIL_REGISTERED, "email already registered")
        else -> ok(
            mapOf(
                "action_ticket" to state.newTicket("regist_by_email", 0, mapOf("email" to email)),
                "user_info" to mapOf("email" to email.take(1) + "***@" + email.substringAfter('@')),
                "verify_method_combinations" to listOf(mapOf("verify_methods" to listOf(VERIFY_METHOD_EMAIL))),
            )
        )
    }
}

/** "Sends" a sign-up code to the ticket's email: kept in state.sentCodes. */
private fun StandInServer.createEmailCaptcha(call: Call): Reply {
    val body = call.json()
    val ticket = state.ticket(body.str("action_type"), body.str("action_ticket"))
        ?: return envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "action ticket invalid")
    if ("captcha_sign_up" in state.flags) captcha(call)?.let { return it }
    state.sentCodes[ticket.data["email"].orEmpty()] = (100000..999999).random().toString()
    return ok(emptyMap<String, Any>())
}

private fun StandInServer.verifyActionTicket(call: Call): Reply {
    val body = call.json()
    val ticket = state.ticket(body.str("action_type"), body.str("action_ticket"))
        ?: return envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "action ticket invalid")
    val methods = (body.get("verify_method_combination") as? JsonObject)?.ints("verify_methods").orEmpty()
    val email = ticket.data["email"].orEmpty()
    val code = body.str("email_captcha")
    if (VERIFY_METHOD_EMAIL !in methods || code.isEmpty() || state.sentCodes[email] != code) {
        return envelope(CommonResponse.RETCODE_VERIFICATION_CODE_INVALID, "wrong verification code")
    }
    state.sentCodes.remove(email)
    ticket.verified = true
    return ok(emptyMap<String, Any>())
}

/** A type-1 risk verify: the captcha was played on the ticket itself. */
private fun StandInServer.verifyRiskByCaptcha(call: Call): Reply {
    val body = call.json()
    val value = body.str("action_ticket")
    val ticket = state.ticket("risk_verify", value)
        ?: return envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "risk verify ticket invalid")
    if (!StandInCaptcha.check(value, body.str("validate"))) return envelope(CommonResponse.RETCODE_BAD_REQUEST, "captcha not passed")
    ticket.verified = true
    return ok(emptyMap<String, Any>())
}

private fun StandInServer.getActionTicketBySToken(call: Call): Reply {
    val body = call.json()
    val account = state.byToken("stoken", body.str("stoken"))
        ?.takeIf { it.aid.toString() == body.str("uid") && it.mid == body.str("mid") } ?: return tokenInvalid()
    val kind = body.str("action_type").ifEmpty { return envelope(CommonResponse.RETCODE_BAD_REQUEST, "action_type missing") }
    return ok(
        mapOf(
            "ticket" to state.newTicket(kind, account.aid),
            "user_info" to mapOf("aid" to "${account.aid}", "mid" to account.mid, "email" to account.email, "account_name" to account.name),
        )
    )
}

private fun StandInServer.getCrossTokenUrl(call: Call): Reply {
    val body = call.json()
    val account = state.byToken("stoken", body.str("stoken"))
        ?.takeIf { it.aid.toString() == body.str("aid") && it.mid == body.str("mid") } ?: return tokenInvalid()
    val dest = body.str("dest").ifEmpty { return envelope(CommonResponse.RETCODE_BAD_REQUEST, "dest missing") }
    val crossToken = state.issueToken(account, "cross_token")
    return ok(mapOf("url" to dest + (if ('?' in dest) "&" else "?") + "cross_token=" + URLEncoder.encode(crossToken, "UTF-8")))
}

/** The device's group is a hash of its uid and the experiment, so it is stable; [StandInState.uiV2Percent] sizes the groups. */
private fun StandInServer.abTest(call: Call): Reply {
    val body = call.json()
    val uid = body.str("uid")
    val experiment = body.str("experiment_id")
    if (uid.isEmpty() || experiment.isEmpty() || body.str("app_sign").isEmpty()) {
        return envelope(CommonResponse.RETCODE_BAD_REQUEST, "uid, experiment_id or app_sign missing")
    }
    val bucket = Math.floorMod("$uid:$experiment".hashCode(), 100)
    return ok(listOf(mapOf("configs" to mapOf("ui_v2" to (bucket < state.uiV2Percent)))))
}

/** A signed-in account's answer: a reactivate ticket when deactivated, a bind-email ticket when armed, else just signed in. */
private fun StandInServer.signedIn(account: StandInAccount, extra: Map<String, Any?> = emptyMap()): Reply = when {
    armed(account, "deactivated") -> ok(mapOf("reactivate_action_ticket" to state.newTicket("reactivate", account.aid)) + extra)
    armed(account, "bind_email") -> ok(loginData(account, extra + ("bind_email_action_ticket" to state.newTicket("bind_email", account.aid))))
    else -> ok(loginData(account, extra))
}

/** The challenges every sign-in passes after the credentials: bans, risk rejection, risk verify, real name. */
private fun StandInServer.gates(call: Call, account: StandInAccount): Reply? = when {
    armed(account, "ban") -> envelope(CommonResponse.RETCODE_ACCOUNT_BAN, "this account is banned")
    armed(account, "protective_ban") -> envelope(CommonResponse.RETCODE_PROTECTIVE_BAN, "this account is locked for its protection, reset the password")
    armed(account, "risk_rejected") -> envelope(CommonResponse.RETCODE_SIGN_IN_RISK_REJECTED, "sign-in rejected")
    else -> riskVerify(call, account) ?: realName(call, account)
}

/**
 * Null when the request carries a passed captcha of a challenge this server gave, or the answer to a later challenge
 * of the same sign-in (the SDK's retry carries only the last answer); else a new captcha challenge.
 */
private fun StandInServer.captcha(call: Call, account: StandInAccount? = null): Reply? {
    if (account != null && (verifiedTicket(call, account, "x-rpc-verify", "risk_verify") ?: verifiedTicket(call, account, "x-rpc-real_name", "vn_realname")) != null) {
        return null
    }
    val sent = call.header("x-rpc-aigis")?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
    val challenge = sent?.str("challenge").orEmpty()
    if (state.ticket("aigis", challenge) != null && StandInCaptcha.check(challenge, sent?.str("validate"))) {
        state.tickets.remove(challenge)
        return null
    }
    val newChallenge = StandInCaptcha.newChallenge()
    state.tickets[newChallenge] = StandInTicket("aigis", 0)
    val aigis = mapOf(
        "session_id" to UUID.randomUUID().toString(),
        "challenge" to newChallenge,
        "version" to if (call.header("x-rpc-aigis_v4") == "true") "v4" else "v3",
    )
    return envelope(CommonResponse.RETCODE_NEED_CAPTCHA, "captcha needed", null, mapOf("x-rpc-aigis" to gson.toJson(aigis)))
}

/**
 * Null when risk verify isn't armed or the request carries a verified ticket of this account, or the answer to the
 * real name that comes after it in the same sign-in; else a new ticket.
 */
private fun StandInServer.riskVerify(call: Call, account: StandInAccount): Reply? {
    val verifyType = when {
        armed(account, "risk_verify") -> 2
        armed(account, "risk_verify_captcha") -> 1
        else -> return null
    }
    if (verifiedTicket(call, account, "x-rpc-real_name", "vn_realname") != null) return null
    verifiedTicket(call, account, "x-rpc-verify", "risk_verify")?.let {
        state.tickets.remove(it)
        return null
    }
    val header = gson.toJson(mapOf("ticket" to state.newTicket("risk_verify", account.aid), "verify_type" to verifyType))
    val retcode = if (verifyType == 2) CommonResponse.RETCODE_RISK_VERIFY_NEW_DEVICE else CommonResponse.RETCODE_RISK_VERIFY_OTHER_REASON
    return envelope(retcode, "risk verify needed", null, mapOf("x-rpc-verify" to header))
}

/** Null when real name isn't armed; a verified real-name ticket in the request settles it for good. */
private fun StandInServer.realName(call: Call, account: StandInAccount): Reply? {
    if (!armed(account, "vn_realname")) return null
    verifiedTicket(call, account, "x-rpc-real_name", "vn_realname")?.let {
        state.tickets.remove(it)
        account.flags.remove("vn_realname")
        return null
    }
    return envelope(
        CommonResponse.RETCODE_NEED_VN_REALNAME, "real-name verification needed", null,
        mapOf("x-rpc-real_name" to state.newTicket("vn_realname", account.aid))
    )
}

private fun StandInServer.exchangeData(account: StandInAccount, types: List<Int>): Map<String, Any?> = mapOf(
    "account" to accountInfo(account),
    "tokens" to types.mapNotNull { type ->
        when (type) {
            TokenEntity.TYPE_STOKEN -> account.tokens["stoken"] ?: state.issueToken(account, "stoken")
            TokenEntity.TYPE_COOKIE_TOKEN -> state.issueToken(account, "cookie_token")
            TokenEntity.TYPE_LTOKEN -> state.issueToken(account, "ltoken")
            else -> null
        }?.let { mapOf("token_type" to type, "token" to it) }
    },
    "game_token" to account.tokens["game_token"],
)

private fun accountInfo(account: StandInAccount): Map<String, Any?> = mapOf(
    "aid" to "${account.aid}",
    "mid" to account.mid,
    "name" to account.name,
    "email" to account.email,
    "area_code" to account.extra["area_code"],
    "mobile" to account.extra["mobile"],
    "country" to account.extra["country"],
)

/** The verified ticket of this kind and account that the request carries in [header] (the SDK sends back the header it was given, JSON, or just its ticket). */
private fun StandInServer.verifiedTicket(call: Call, account: StandInAccount, header: String, kind: String): String? {
    val sent = call.header(header)
        ?.let { runCatching { JsonParser.parseString(it).asJsonObject.str("ticket") }.getOrDefault(it) }.orEmpty()
    return sent.takeIf { state.ticket(kind, it)?.let { ticket -> ticket.aid == account.aid && ticket.verified } == true }
}

private fun StandInServer.armed(account: StandInAccount?, flag: String): Boolean =
    flag in state.flags || (account != null && flag in account.flags)

/** The account one of whose tokens of this kind is a value in the Cookie header (and whose aid the cookie [idName] names). */
private fun StandInServer.cookieAccount(call: Call, kind: String, idName: String? = null): StandInAccount? {
    val cookie = call.header("cookie").orEmpty().split(';').map { it.trim() }
    return cookie.firstNotNullOfOrNull { state.byToken(kind, it.substringAfter('=', "")) }
        ?.takeIf { account -> idName == null || "$idName=${account.aid}" in cookie }
}

/** The third-party user of a token a third-party stand-in handed out ("<type>-<userId>-<random>"). */
private fun StandInServer.thirdPartyUser(token: String): ThirdPartyUser? = state.thirdPartyTokens[token]

private fun typeCode(type: String): Int? = ThirdPartyType.entries.firstOrNull { it.name.equals(type, true) }?.typeCode

private fun strong(password: String): Boolean = password.length >= 8

private fun tokenInvalid(): Reply = envelope(CommonResponse.RETCODE_TOKEN_INVALID, "token invalid")

private fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

private fun JsonObject.ints(name: String): List<Int> =
    (get(name) as? JsonArray)?.mapNotNull { runCatching { it.asInt }.getOrNull() }.orEmpty()
