/*
 * Maps the static config's feature switch JSON onto nullable fields through Gson names. A switch
 * the server left out reads as null instead of failing the parse.
 */
package com.landaren.platform.account.oversea.sdk.featureswitch.data.entity

import com.google.gson.annotations.SerializedName

/**
 * The nine feature switches of the static config, in constructor order. A switch the server did not send is null.
 */
data class SwitchStatusMap(
    @SerializedName("email_sign_up") val emailSignUp: SwitchInfo?,
    @SerializedName("forgot_password") val forgotPassword: SwitchInfo?,
    @SerializedName("third_party_google") val thirdPartyGoogle: SwitchInfo?,
    @SerializedName("third_party_facebook") val thirdPartyFacebook: SwitchInfo?,
    @SerializedName("third_party_twitter") val thirdPartyTwitter: SwitchInfo?,
    @SerializedName("third_party_apple") val thirdPartyApple: SwitchInfo?,
    @SerializedName("account_deletion") val accountDeletion: SwitchInfo?,
    @SerializedName("captcha") val captcha: SwitchInfo?,
    @SerializedName("ui_v2") val uiV2: SwitchInfo?,
) {
    /**
     * Returns null, not false, when ui_v2 was absent. Callers can then tell a missing switch from
     * a disabled one.
     */
    fun isUiV2Enable(): Boolean? = uiV2?.enable
}
