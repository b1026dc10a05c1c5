/*
 * Gson models of the action-ticket info answer; every field is nullable, so an omitted extension
 * or flag reads as null rather than false.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName

/** What a bind-third-party action ticket is about: the third party's email and whether an account has it. */
data class GetActionTicketInfoEntity(
    @SerializedName("bind_third_party_ext") val bindThirdPartyExt: BindThirdPartyExtEntity? = null,
)

data class BindThirdPartyExtEntity(
    @SerializedName("third_party_email_bounded") val thirdPartyEmailBounded: Boolean? = null,
    @SerializedName("third_party_email") val thirdPartyEmail: String? = null,
)
