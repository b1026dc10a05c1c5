/*
 * Builds the pay-limit page address from the server's configured "payLimit" URL, adding uid, token
 * and language as query parameters. A null value is still sent, as an empty parameter.
 */
package com.dalvivex.sdk.platform.constants

import android.net.Uri
import com.landaren.combo.common.ComboNetClient

object MDKOverSeaDomain {
    /** The page that tells a player of the pay limit (URL id "payLimit" of the game server). */
    fun getPayLimitUrl(uid: String?, token: String?, lang: String?): String =
        Uri.parse(ComboNetClient.urlOf("payLimit").orEmpty()).buildUpon()
            .appendQueryParameter("uid", uid.orEmpty())
            .appendQueryParameter("token", token.orEmpty())
            .appendQueryParameter("lang", lang.orEmpty())
            .build().toString()
}
