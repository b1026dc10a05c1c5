/*
 * Exercises the account SDK's non-UI entry point PorteOSNonUI against the test server. It covers
 * how init fills PorteOSInfo, common headers, device ids and language; the A/B test request and
 * its cached answer; activity tracking; report events stored encrypted and uploaded later; a
 * truncated HTTP answer; and diagnostic logs handed to a host reporter. The init helper re-runs
 * PorteOSNonUI.init with PorteOSInfo's current values except the overridden ones. Tests that
 * change environment, language, server state or reporter therefore call it again in finally.
 * Server calls are checked only past a saved size, because earlier requests stay in server.calls.
 */
package com.landaren.platform.account.oversea.sdk

import android.app.Activity
import android.os.Build
import com.google.gson.JsonParser
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticConfig
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticReporter
import com.landaren.platform.account.oversea.sdk.internal.report.data.ReportEventRepository
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.CryptoUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.manager.ABTestManager
import com.landaren.platform.account.oversea.sdk.manager.PorteOsEnvironment
import com.landaren.platform.account.oversea.sdk.manager.callback.IGetActionTicketInfoCallback
import com.landaren.platform.utilities.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import testsupport.AppTest
import testsupport.waitFor
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class PorteOSNonUITest : AppTest() {

    /** The host's reporter: keeps what the SDK hands it. */
    private class Reporter : DiagnosticReporter {
        /**
         * Copy-on-write lists, so the test can iterate them while the SDK is still adding entries.
         */
        val configs = CopyOnWriteArrayList<DiagnosticConfig>()
        val logs = CopyOnWriteArrayList<Map<String, Any?>>()
        override fun onConfigUpdate(config: DiagnosticConfig) { configs += config }
        override fun enqueueLog(log: Map<String, Any?>) { logs += log }
    }

    /** Inits the SDK on this test's application as the passport module does, with the stand-in as the one host. */
    private fun init(geeTest4: Boolean = false, reporter: DiagnosticReporter? = null, language: String = PorteOSInfo.languageCode, env: PorteOsEnvironment = PorteOSInfo.env) =
        PorteOSNonUI.init(
            app = RuntimeEnvironment.getApplication(), appId = PorteOSInfo.appId, env = env,
            gameBiz = PorteOSInfo.gameBiz, appVersion = PorteOSInfo.appVersion, languageCode = language,
            porteOSDialog = PorteOSInfo.porteOSDialog!!, riskWebviewContainer = PorteOSInfo.riskWebviewContainer!!,
            vnRealnameWebViewContainer = PorteOSInfo.vnRealnameWebViewContainer,
            interceptor = PorteOSInfo.signInInterceptor, extraTrackingParamProvider = PorteOSInfo.extraTrackingParamProvider,
            googleServerClientId = PorteOSInfo.googleServerClientId, twitterKey = PorteOSInfo.twitterKey,
            twitterClientId = PorteOSInfo.twitterClientId, diagnosticReporter = reporter,
            sdkPassportDomainOS = server.baseUrl, sdkPassportStaticDomainOS = server.baseUrl,
            autoExchangeToken = PorteOSInfo.autoExchangeToken, enableGeeTest4 = geeTest4,
        )

    @Test
    fun initFillsInfoHeadersLanguageAndDevice() {
        // Saved so the re-init in finally can restore it after updateLanguage changes it.
        val language = PorteOSInfo.languageCode
        val since = server.calls.size
        // With enableGeeTest4 on, the headers carry x-rpc-aigis_v4; the re-init in finally leaves
        // it off, which the checks after the block rely on.
        init(geeTest4 = true)
        try {
            // Both domains passed to init are server.baseUrl, and every URL derived from them must
            // equal it.
            listOf(PorteOSInfo.apiUrl, PorteOSInfo.abTestUrl, PorteOSInfo.dataUploadUrl, PorteOSInfo.staticConfigUrl, PorteOSInfo.webUrl)
                .forEach { assertEquals(server.baseUrl, it) }
            assertEquals(Build.MODEL, PorteOSInfo.deviceModel)
            assertTrue(PorteOSInfo.sciX > 0 && PorteOSInfo.sciY > 0)
            val fp = PorteOSNonUI.getDeviceFP()
            val id = PorteOSNonUI.getDeviceId()
            assertTrue(fp.isNotEmpty() && id.isNotEmpty())
            val headers = PorteOSInfo.requestCommonHeader
            assertEquals("napvn", headers["x-rpc-app_id"])
            assertEquals("napvn_global", headers["x-rpc-game_biz"]) // the app's game_biz setting
            assertEquals(fp, headers["x-rpc-device_fp"])
            assertEquals(id, headers["x-rpc-device_id"])
            assertEquals("true", headers["x-rpc-aigis_v4"])
            // The SDK's own requests carry them (the diagnostics config is read at init).
            waitFor { server.calls.drop(since).any { it.path == "/loginsdk/diagnosticConfig" } }
            val sent = server.calls.drop(since).first { it.path == "/loginsdk/diagnosticConfig" }
            assertEquals("napvn", sent.query["app_id"])
            assertEquals(fp, sent.header("x-rpc-device_fp"))
            assertEquals("true", sent.header("x-rpc-aigis_v4"))
            assertEquals("napvn_global", sent.header("x-rpc-game_biz"))

            // updateLanguage rewrites the x-rpc-language header at once, without a new init.
            PorteOSNonUI.updateLanguage("fr-fr")
            assertEquals("fr-fr", PorteOSInfo.requestCommonHeader["x-rpc-language"])
        } finally {
            init(language = language)
        }
        // Off: the header is left out; the device keeps its id and fingerprint.
        assertNull(PorteOSInfo.requestCommonHeader["x-rpc-aigis_v4"])
        assertEquals(language, PorteOSInfo.requestCommonHeader["x-rpc-language"])
        assertEquals(PorteOSInfo.deviceID, PorteOSNonUI.getDeviceId())
        assertEquals(PorteOSInfo.deviceFP, PorteOSNonUI.getDeviceFP())
    }

    @Test
    fun initAsksTheABTestOnceAndTheNextStartReadsItsCachedAnswer() {
        // The test environment has its own cache key and experiment, which no other test's answer,
        // still on its way, can reach.
        val env = PorteOSInfo.env
        // Counts calls to the experiments path whose JSON body names experiment 459; toList()
        // takes a snapshot before counting while other requests may still arrive.
        val asked = { server.calls.toList().count { it.path == "/abtest/api/experiments" && it.json()["experiment_id"].asInt == 459 } }
        val since = asked()
        // Makes the server's answer enable UI v2 so the cached value can be told apart; finally
        // restores 50.
        server.state.uiV2Percent = 100
        try {
            init(env = PorteOsEnvironment.TEST)
            // The ABTest_TEST preference turns true once the answer is cached, which marks the
            // request as finished.
            waitFor { PreferenceUtils.getBoolean(RuntimeEnvironment.getApplication(), PorteOSConst.SHARED_PREFERENCE_NAME, "ABTest_TEST") }
            // Exactly one request for this init.
            assertEquals(since + 1, asked())
            init(env = PorteOsEnvironment.TEST)
            // Read immediately after the second init with no wait, so the value must come from the
            // cache written by the first.
            assertEquals(true, ABTestManager.isUiV2Enable)
        } finally {
            server.state.uiV2Percent = 50
            init(env = env)
        }
    }

    @Test
    fun resumedActivityReachesActivityManager() {
        init()
        // setup() resumes the activity, and the SDK, once initialised, records it as its current
        // activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(activity, PorteOSActivityManager.currentActivity)
    }

    @Test
    fun reportedEventIsStoredEncryptedThenUploaded() {
        // Events are matched by time and action name so entries left by earlier tests are ignored.
        val since = System.currentTimeMillis()
        // Decrypts a stored row and keeps it only if it is a sign_out event from this test; rows
        // that fail to decrypt or parse become null.
        fun mine(content: String) = runCatching { JsonParser.parseString(CryptoUtils.decrypt(content)).asJsonObject }.getOrNull()
            ?.takeIf { it["uploadContent"].asJsonObject["eventTimeMs"].asLong >= since }
            ?.takeIf { it["uploadContent"].asJsonObject["logInfo"].asJsonObject["actionName"].asString == "sign_out" }
        val host = PorteOSInfo.dataUploadUrl
        // With the upload host unreachable, events can only collect in the table.
        PorteOSInfo.dataUploadUrl = "http://127.0.0.1:1" // the report host is down
        try {
            PorteOSNonUI.signOut(SignOutStrategy.MEMORY_AND_LOCAL) // reports sign-out start and finish
            waitFor { ReportEventRepository.queryAfter(0, 500).count { mine(it.second) != null } >= 2 }
        } finally {
            PorteOSInfo.dataUploadUrl = host
        }
        // Stored encrypted: no plain text in the table.
        val stored = ReportEventRepository.queryAfter(0, 500).filter { mine(it.second) != null }
        // The raw stored text never contains the action name.
        stored.forEach { assertFalse(it.second.contains("sign_out")) }
        // The msgIds let the later server-side check find these exact events.
        val msgIds = stored.map { mine(it.second)!!["msgId"].asString }

        // The next event's upload takes them too once the host is back; sent, they are deleted.
        PorteOSNonUI.signOut(SignOutStrategy.MEMORY_AND_LOCAL)
        // Each earlier msgId reaching the server shows the stored rows went out with the new
        // upload.
        waitFor { msgIds.all { id -> server.state.reports.any { it.contains(id) } } }
        // Uploaded rows are deleted, matched by their row key.
        waitFor { ReportEventRepository.queryAfter(0, 500).none { it.first in stored.map { s -> s.first } } }
    }

    @Test
    fun anAnswerCutOffPartwayIsANetworkError() {
        // A one-connection loopback socket on a free port; the thread below announces 64 bytes of
        // body and sends fewer.
        val peer = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread { // half of the announced body, then the connection drops
            peer.accept().use {
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 64\r\n\r\n{\"retcode\":0,".toByteArray())
                it.shutdownOutput()
                // Reads until the client closes, so only the response body is cut short, not the
                // read side.
                it.getInputStream().readBytes()
            }
        }
        val host = PorteOSInfo.apiUrl
        // Points API calls at that socket; finally restores the host and closes the socket.
        PorteOSInfo.apiUrl = "http://127.0.0.1:${peer.localPort}"
        try {
            var code: Int? = null
            PorteOSNonUI.getActionTicketInfo(object : IGetActionTicketInfoCallback {
                override fun onSuccess(thirdPartyBounded: Boolean, thirdPartyEmail: String) { code = 0 }
                override fun onFailure(failure: AccountException) { code = failure.code }
            })
            waitFor { code != null }
            // The cut-off body is reported through onFailure with code -20001.
            assertEquals(-20001, code)
        } finally {
            PorteOSInfo.apiUrl = host
            peer.close()
        }
    }

    @Test
    fun diagnosticLogReachesReporterUnlessPathDisabled() {
        try {
            val reporter = Reporter()
            init(reporter = reporter)
            waitFor { reporter.configs.size >= 2 } // the default at once, then the stand-in's
            PorteOSNonUI.signOut(SignOutStrategy.MEMORY_AND_LOCAL)
            // Signing out sends a report request, and its diagnostic log carries the device
            // fingerprint and passport app id.
            val log = reporter.logs.first { it["path"] == "api/report/handler/logTracking" }
            assertEquals(PorteOSInfo.deviceFP, log["device_fp"])
            assertEquals("napvn", log["passport_app_id"])

            server.state.diagnosticsDisabledPaths += "api/report/*"
            val filtered = Reporter()
            init(reporter = filtered)
            // Waits for that config specifically, because the default one is delivered first.
            waitFor { filtered.configs.lastOrNull()?.disabledPaths == listOf("api/report/*") }
            PorteOSNonUI.signOut(SignOutStrategy.MEMORY_AND_LOCAL)
            // No log under api/report/ reaches this reporter.
            assertTrue(filtered.logs.none { (it["path"] as String).startsWith("api/report/") })
        } finally {
            // Clears the server list and re-inits with no reporter, so later tests see neither.
            server.state.diagnosticsDisabledPaths.clear()
            init()
        }
    }
}
