/*
 * Checks that `switchRole` and `logout` both answer "not init" and change nothing before SDK init.
 * After init, `switchRole` keeps the current account while `logout` clears it, and they leave the
 * `login_status_os` preference false and true respectively.
 */
package com.dalvivex.sdk.platform.module.logout

import com.dalvivex.sdk.platform.callback.LogoutCallback
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.landaRen.support.utils.PreferenceTools
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.AppTest
import testsupport.withoutInit

class LogoutManagerTest : AppTest() {
    @Test
    fun switchRoleKeepsTheAccountLogoutEndsItAndBothFailBeforeInit() {
        val answers = mutableListOf<String>()
        val callback = object : LogoutCallback {
            override fun onSuccess() { answers += "ok" }
            override fun onFailed(msg: String) { answers += msg }
        }
        val account = AccountEntity().apply { uid = "7"; token = "tk" }
        SdkConfig.getInstance().currentAccountEntity = account
        val logout = LogoutManager.getInstance()

        // `withoutInit` runs the block with the SDK uninitialized, so neither call reaches the
        // account.
        withoutInit {
            logout.logout(callback)
            logout.switchRole(callback)
        }
        assertEquals(listOf("not init", "not init"), answers)
        assertSame(account, SdkConfig.getInstance().currentAccountEntity)

        logout.switchRole(callback)
        assertSame(account, SdkConfig.getInstance().currentAccountEntity)
        // After `switchRole` the preference reads false, and after `logout` it reads true.
        assertFalse(PreferenceTools.getBoolean(ComboApplication.getContext(), "login_status_os"))
        logout.logout(callback)
        assertNull(SdkConfig.getInstance().currentAccountEntity)
        assertTrue(PreferenceTools.getBoolean(ComboApplication.getContext(), "login_status_os"))
        assertEquals(listOf("not init", "not init", "ok", "ok"), answers)
    }
}
