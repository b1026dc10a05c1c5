/*
 * Gives geeCode2Exception an extension form, so a code can call it directly, as in
 * code.geeCode2Exception(msg).
 */
package com.landaren.platform.account.oversea.sdk.internal.constant

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

fun Int.geeCode2Exception(msg: String): AccountException = geeCode2Exception(this, msg)
