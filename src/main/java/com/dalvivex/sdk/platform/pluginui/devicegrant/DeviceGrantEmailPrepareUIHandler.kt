/*
 * Turns a UI payload into the email variant of the device-grant step by reading its "captcha"
 * value and passing it on.
 */
package com.dalvivex.sdk.platform.pluginui.devicegrant

import com.landaren.combo.interf.INormalCallback
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import org.json.JSONObject

object DeviceGrantEmailPrepareUIHandler : Function2<JSONObject?, INormalCallback?, Unit> {
    override fun invoke(jsonObject: JSONObject?, callback: INormalCallback?) {
        if (jsonObject != null) {
            // getString throws JSONException when "captcha" is absent; a null jsonObject is simply
            // ignored.
            val code = jsonObject.getString("captcha")
            // Without a temporary account the grant is skipped with no feedback.
            val accountEntity: AccountEntity = SdkConfig.getInstance().getTempAccountEntity() ?: return
            DeviceGrantEmailComboUIEvent.presenter.grant(code, accountEntity, "Way_Email")
        }
    }
}
