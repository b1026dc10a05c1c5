/*
 * Subclasses build url() from host(), uePath() and the query helper. host() strips trailing
 * slashes, so a path can follow a single '/'. asUrlParams never encodes keys, and with encode on
 * it form-encodes values: a to "x y" gives a=x+y, and an empty map gives an empty string.
 */
package com.landaren.platform.account.oversea.sdk.webview

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import java.net.URLEncoder

/**
 * A page of the account web host. Subclasses build the full URL from the host of the current
 * environment, the page path and the query parameters.
 */
abstract class WebUrl {

    abstract fun url(): String

    /** The web host of the current environment, without a trailing slash. */
    protected fun host(): String = PorteOSInfo.webUrl.trimEnd('/')

    /** The path prefix of the pages: empty, or a path ending in '/'. */
    protected fun uePath(): String = ""

    protected fun lang(): String = PorteOSInfo.languageCode

    /** Joins the pairs as a query string; with encode = false the values are taken as already encoded. */
    protected fun Map<String, String>.asUrlParams(encode: Boolean): String =
        entries.joinToString("&") { (key, value) ->
            "$key=" + if (encode) URLEncoder.encode(value, "utf-8") else value
        }
}
