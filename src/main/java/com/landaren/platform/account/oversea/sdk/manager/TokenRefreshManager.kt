/*
 * The only state is one flag. onAppBackground sets it, onAppForeground consumes it before any
 * other check, and init clears it. Each return to the foreground therefore sends at most one
 * exchange request, and its result is only logged.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.content.Context
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.data.remote.entity.TokenEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback

/**
 * Refreshes the current account's tokens (exchanged through its SToken) when the app comes back to the foreground,
 * only when PorteOSInfo.autoExchangeToken is on. The first start is not a return, so it does not refresh.
 */
object TokenRefreshManager {

    private const val TAG = "TokenRefreshManager"

    /** Token type codes (Token.type) asked for on refresh: CToken and LToken. */
    private val REFRESH_TOKEN_TYPES = listOf(TokenEntity.TYPE_COOKIE_TOKEN, TokenEntity.TYPE_LTOKEN)

    private var wentToBackground = false

    fun init(context: Context) {
        wentToBackground = false
    }

    fun onAppBackground() {
        wentToBackground = true
    }

    fun onAppForeground() {
        // A foreground event with no background before it is ignored, whether it is the first
        // start or a repeated foreground call.
        if (!wentToBackground) {
            return
        }
        // The flag is cleared before the setting is checked, so a return while auto exchange is
        // off is used up and not replayed later.
        wentToBackground = false
        if (!PorteOSInfo.autoExchangeToken) {
            return
        }
        val account = AccountManager.getCurrentAccount()
        // Without a valid account holding an SToken there is nothing to exchange.
        if (account == null || !account.isValid() || account.sToken == null) {
            return
        }
        TokenManager.getBySToken(REFRESH_TOKEN_TYPES, object : ExchangeTokenCallback {
            override fun onSuccess(account: Account) {
                LogUtils.i("tokens refreshed on foreground", tag = TAG, module = Module.API)
            }

            // Failures are only logged with their code and debug message; the host is not told.
            override fun onFailure(exception: AccountException) {
                LogUtils.w("token refresh failed: ${exception.code} ${exception.debugMsg}", tag = TAG, module = Module.API)
            }
        })
    }
}
