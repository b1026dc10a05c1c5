/*
 * Calls PassportApi's password login directly through a service built by HttpUtils. One server
 * account is stepped through each challenge in turn: a captcha with its x-rpc-aigis header, a
 * new-device risk check with x-rpc-verify, a real-name check with x-rpc-real_name, then a
 * successful sign-in whose data converts to an Account. Before each step the test sets flags on
 * the server account or marks the issued ticket verified. It then repeats the same login, sending
 * back the header value from the previous answer, so the steps only work in this order.
 */
package com.landaren.platform.account.oversea.sdk.data.remote

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.PassportApi
import com.landaren.platform.account.oversea.sdk.data.remote.entity.verify.AigisEntity
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.RSAUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.GsonUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.RiskVerifyUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest

class PassportApiTest : AppTest() {

    @Test
    fun envelopeAndChallengeHeadersParse() {
        val email = "t${System.nanoTime()}@example.com"
        val account = server.state.addAccount(email, "Passw0rd!")
        // create returns null for an empty host instead of throwing.
        assertNull(HttpUtils.create(PassportApi::class.java, "")) // no usable host: no service
        val api = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)!!
        // Account and password are RSA-encrypted with the public key, and the same map feeds both
        // the sign and the body.
        val params = mapOf("account" to RSAUtils.encryptByPublicKey(email), "password" to RSAUtils.encryptByPublicKey("Passw0rd!"))
        // Each login rebuilds the headers, carrying the verify or real-name value only when one is
        // given, and blocks for the first response.
        fun login(verify: String? = null, realName: String? = null) = api.appLoginByPassword(
            RequestUtils.createHeaders(verifyParam = verify, realNameParam = realName), RequestUtils.createSign(params),
            RequestUtils.createBody(params),
        ).blockingFirst()

        account.flags += "captcha"
        val captcha = login()
        assertTrue(captcha.body()!!.needCaptcha())
        // A captcha answer carries no account data; the challenge arrives in the x-rpc-aigis
        // header instead.
        assertNull(captcha.body()!!.data)
        val aigis = GsonUtils.fromJson(captcha.headers()["x-rpc-aigis"], AigisEntity::class.java)!!
        assertTrue(!aigis.sessionId.isNullOrEmpty() && !aigis.challenge.isNullOrEmpty())

        account.flags.clear()
        // With both flags set, the risk check is answered first; the real-name check follows only
        // once the verify header is sent back.
        account.flags += listOf("risk_verify", "vn_realname")
        val risk = login()
        assertTrue(risk.body()!!.needRiskVerifyNewDevice())
        val verify = RiskVerifyUtils.getRiskVerifyStrEntity(risk.headers()["x-rpc-verify"])!!
        assertEquals(2, verify.verifyType)
        // The server only accepts the ticket once it is marked verified, so this must happen
        // before the next login.
        server.state.tickets[verify.ticket]!!.verified = true // as the risk-verify page ends

        val realName = login(verify = risk.headers()["x-rpc-verify"])
        assertTrue(realName.body()!!.needVNRealname())
        val ticket = realName.headers()["x-rpc-real_name"]!!
        server.state.tickets[ticket]!!.verified = true // as the real-name page ends

        // Removing risk_verify lets the last login, which carries only the real-name ticket, reach
        // a full sign-in.
        account.flags.remove("risk_verify")
        val signedIn = login(realName = ticket).body()!!
        assertTrue(signedIn.isSuccess())
        // The converted account must match the server's aid, mid and both tokens.
        val signed = signedIn.data!!.toAccount(LoginType.PASSWORD.EMAIL)!!
        assertEquals(account.aid.toString(), signed.aid)
        assertEquals(account.mid, signed.mid)
        assertEquals(account.tokens["stoken"], signed.sToken?.tokenStr)
        assertEquals(account.tokens["ltoken"], signed.lToken?.tokenStr)
        assertTrue(signed.isValid() && signed.sToken!!.isV2())
    }
}
