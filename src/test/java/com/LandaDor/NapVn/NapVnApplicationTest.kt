/*
 * Checks that starting the application brings up exactly the login, passport-os and web modules
 * and initializes the SDK. It also checks that the passport is started and that both the account
 * SDK and the game's net client point at the local server on port 8477.
 */
package com.LandaDor.NapVn

import com.dalvivex.sdk.platform.module.init.InitManager
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.framework.ComboInternal
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest

class NapVnApplicationTest : AppTest() {
    @Test
    fun theApplicationBringsTheSdkUp() {
        assertEquals(setOf("login", "passport-os", "web"), ComboInternal.moduleKeys())
        assertTrue(InitManager.isInit())
        val passport = ComboInternal.module("passport-os") as IPassportPlatformOSModuleInternal
        assertTrue(passport.isEnabled() && passport.hasInitialized())
        // trimEnd drops any trailing slash, so only the scheme, host and port are compared.
        assertEquals("http://127.0.0.1:8477", PorteOSInfo.apiUrl.trimEnd('/'))
        assertEquals("http://127.0.0.1:8477/combo/granter/login/checkUserState", ComboNetClient.urlOf("tokenVerify"))
    }
}
