/*
 * Sends one verify call per token and collects the answers into a fixed-size array indexed by
 * position. A counter starts at the token count and drops on each answer under a lock on that
 * array. The answer that brings the counter to zero builds the two lists and calls back. It relies
 * on each TokenManager callback answering exactly once, since the count assumes one answer per
 * token.
 */
package com.landaren.platform.account.oversea.sdk.domain

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.TokenManager
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifySTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenListCallback

/**
 * Verifies every given token for the current account through TokenManager and answers once, when all have answered,
 * with the valid tokens and the invalid ones (each list in the order given). Without a signed-in account it fails
 * with -20008 and sends nothing.
 */
class VerifyTokensUseCase {

    operator fun invoke(
        sTokens: List<Token.SToken>,
        cTokens: List<Token.CToken>,
        lTokens: List<Token.LToken>,
        callback: VerifyTokenListCallback?,
    ) {
        val account = AccountManager.getCurrentAccount()
        if (account == null) {
            callback?.onFailure(AccountSystemException(-20008, "Account is not valid, check if user signed in"))
            return
        }
        // This order, STokens then CTokens then LTokens, is the order of both lists in the answer;
        // a token given twice is verified twice and listed twice.
        val tokens: List<Token> = sTokens + cTokens + lTokens
        val results = arrayOfNulls<Boolean>(tokens.size)
        var pending = tokens.size
        // With no tokens no answer would ever come, so the empty result is sent at once.
        if (pending == 0) {
            callback?.onSuccess(emptyList(), emptyList())
            return
        }
        val onResult: (Int, Boolean) -> Unit = { index, valid ->
            val done = synchronized(results) {
                results[index] = valid
                --pending == 0
            }
            if (done) {
                // Example: tokens [s0, s1, c0] answering c0 false, s0 true, s1 true give valid
                // [s0, s1] and invalid [c0] after the third answer.
                callback?.onSuccess(
                    tokens.filterIndexed { i, _ -> results[i] == true },
                    tokens.filterIndexed { i, _ -> results[i] != true },
                )
            }
        }
        // An SToken is checked as the current account with that SToken swapped in; CTokens and
        // LTokens are passed with the account unchanged.
        tokens.forEachIndexed { index, token ->
            when (token) {
                is Token.SToken -> TokenManager.verifySToken(account.copy(sToken = token), object : VerifySTokenCallback {
                    override fun onSuccess(account: Account) = onResult(index, true)
                    override fun onFailure(exception: AccountException) = onResult(index, false)
                })

                is Token.CToken -> TokenManager.verifyCookieToken(token, account, tokenCallback(index, onResult))
                is Token.LToken -> TokenManager.verifyLToken(token, account, tokenCallback(index, onResult))
            }
        }
    }

    private fun tokenCallback(index: Int, onResult: (Int, Boolean) -> Unit) = object : VerifyTokenCallback {
        override fun onSuccess(token: Token) = onResult(index, true)
        override fun onFailure(token: Token, exception: AccountException) = onResult(index, false)
    }
}
