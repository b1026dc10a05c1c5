/*
 * Checks the address built for the Twitter sign-in web page. It checks the page path on the test
 * server and the client id, language and message id in the query. It also checks that the scheme
 * named in the query resolves to the app's SchemeActivity, so the token the page sends back
 * reaches the app.
 */
package com.landaren.platform.account.oversea.sdk.webview

import android.content.Intent
import android.net.Uri
import com.dalvivex.sdk.platform.SchemeActivity
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import testsupport.AppTest

class TwitterSignInV2UrlTest : AppTest() {
    @Test
    fun urlCarriesClientIdLanguageMessageIdAndTheAppsScheme() {
        val url = Uri.parse(TwitterSignInV2Url("m-42").url())
        assertEquals("${server.baseUrl}/single-page/third-party-oauth.html", url.toString().substringBefore('?'))
        assertEquals("napvn-twitter-client", url.getQueryParameter("client_id"))
        assertEquals(PorteOSInfo.languageCode, url.getQueryParameter("lang"))
        assertEquals("m-42", url.getQueryParameter("message_id"))
        // The page sends the token to this scheme: the app's deep link must open it.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(url.getQueryParameter("scheme") + "?message_id=m-42&token=t"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val app = RuntimeEnvironment.getApplication()
        // resolveActivity with flags 0 matches the intent against the manifest's filters; if
        // nothing matches it gives null, and the comparison fails instead of throwing.
        assertEquals(SchemeActivity::class.java.name, app.packageManager.resolveActivity(back, 0)?.activityInfo?.name)
    }
}
