// Stand-in for the game's pay server and device-grant service (see StandInServer.kt): orders, new-device codes,
// reactivation, and the pay-limit page, answered from the accounts in StandInState.
package standin.server

import com.landaRen.support.http.APIException
import standin.captcha.StandInCaptcha
import java.util.concurrent.atomic.AtomicLong

private val orderNumbers = AtomicLong(1_000)

fun StandInServer.installPayRoutes() {
    // An order for the account whose game token is given; the account's flags arm the pay errors.
    route("/combo/pay/createOrder") { call ->
        val body = call.json()
        val account = state.byToken("game_token", body.get("token")?.asString.orEmpty())
            ?.takeIf { it.aid.toString() == body.get("uid")?.asString }
            ?: return@route envelope(APIException.CODE_TOKEN_INVALID, "token invalid")
        val refusal = mapOf(
            "pay_risk" to APIException.CODE_PAY_RISK,
            "pay_specific_risk" to APIException.CODE_SPECIFIC_RISK,
            "pay_ai" to APIException.CODE_AI,
            "pay_limit" to APIException.CODE_PAY_LIMIT_JAPAN
        ).entries.firstOrNull { it.key in account.flags }
        if (refusal != null) return@route envelope(refusal.value, "order refused: ${refusal.key}")
        val orderNo = if ("pay_no_order" in account.flags) "" else "O${orderNumbers.incrementAndGet()}"
        ok(mapOf("order_no" to orderNo, "amount" to body.get("amount")?.asString, "currency" to body.get("currency")?.asString,
            "product_id" to body.get("product_id")?.asString))
    }

    // The risk check before a code is sent: a captcha first when the account is flagged "grant_captcha".
    route("/combo/risky/check") { call ->
        val account = state.byName(call.json().get("username")?.asString.orEmpty())
        val id = "R${orderNumbers.incrementAndGet()}"
        if (account != null && "grant_captcha" in account.flags) {
            val challenge = StandInCaptcha.newChallenge()
            account.extra["grant_challenge"] = challenge
            ok(mapOf("id" to id, "action" to "ACTION_GEETEST", "geetest" to mapOf("success" to 1, "gt" to "standin", "challenge" to challenge)))
        } else {
            ok(mapOf("id" to id, "action" to "ACTION_NONE"))
        }
    }

    // Sends a six-digit code to the account's email or phone and answers the ticket it is checked against.
    route("/device/api/preGrantByTicket") { call ->
        val body = call.json()
        val account = state.byToken("device_grant_ticket", body.get("action_ticket")?.asString.orEmpty())
            ?: return@route envelope(-1, "device grant ticket invalid")
        val challenge = account.extra["grant_challenge"] as String?
        if (challenge != null && !StandInCaptcha.check(challenge, body.get("geetest_validate")?.asString.orEmpty())) {
            return@route envelope(-1, "captcha not passed")
        }
        account.extra.remove("grant_challenge")
        val code = (100_000 + java.security.SecureRandom().nextInt(900_000)).toString()
        state.sentCodes[if (body.get("way")?.asString == "Way_Email") account.email else account.extra["mobile"] as String? ?: ""] = code
        account.extra["grant_code"] = code
        ok(mapOf("ticket" to state.issueToken(account, "pre_grant_ticket")))
    }

    // Checks the code; the device is granted and the account gets its game token.
    route("/device/api/grantByTicket") { call ->
        val body = call.json()
        val account = state.byToken("pre_grant_ticket", body.get("ticket")?.asString.orEmpty())
            ?: return@route envelope(-1, "ticket invalid")
        if (account.extra["grant_code"] != body.get("code")?.asString) return@route envelope(-1, "wrong code")
        account.extra.remove("grant_code")
        account.tokens.remove("pre_grant_ticket")
        account.flags.remove("device_grant")
        ok(mapOf("game_token" to state.issueToken(account, "game_token")))
    }

    // Reactivates the frozen account that the ticket was issued for, and logs it in.
    route("/combo/granter/login/reactivate") { call ->
        val account = state.byToken("reactivate_ticket", call.json().get("ticket")?.asString.orEmpty())
            ?: return@route envelope(-1, "reactivate ticket invalid")
        account.flags.remove("deactivated")
        account.tokens.remove("reactivate_ticket")
        ok(gameLoginData(account))
    }

    route("/pages/pay-limit") { call ->
        Reply(body = "<html><body><p>Pay limit for ${call.query["uid"]}</p></body></html>", contentType = "text/html; charset=utf-8")
    }
}
