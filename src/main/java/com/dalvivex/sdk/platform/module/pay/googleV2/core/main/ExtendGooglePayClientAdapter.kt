/*
 * Connects a payment-result stream to the ExtendGooglePayClient callbacks. The subscriber returned
 * by getPayResultSubscriber closes the pay activity and reports success with the order id. On
 * error it first passes APIException cases to processPayResultAPI, which may open a web page, show
 * a one-button dialog or run the token-invalid action, and then reports a cancel. When that helper
 * returns false, the subscriber closes the activity itself and reports either a cancel or a
 * failure. In each path shown, activity.finish() runs before the client callback.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils

import com.torvinor.module.platform.TokenInvalidAction
import com.landaRen.support.http.APIException
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.views.OneButtonDialogView
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.module.web.WebManager

import java.io.Serializable

class ExtendGooglePayClientAdapter(private val client: ExtendGooglePayClient) : Serializable {

    /**
     * 获取支付结果通知的订阅者
     */
    fun getPayResultSubscriber(activity: Activity): NoContextSubscriber<String> {
        // A fresh subscriber is built per call, bound to the given activity, which every outcome
        // below finishes.
        return object : NoContextSubscriber<String>() {
            override fun call(orderId: String) {
                activity.finish()
                client.onSuccess(orderId)
            }

            override fun handleOnError(throwable: Throwable?) {
                // The code stays -999 unless the throwable is an APIException, and it is passed as
                // the third argument to onFailure.
                var code = -999
                var processedMsg = false
                if (throwable is APIException) {
                    val apiException = throwable
                    code = apiException.code
                    // 对大多数错误进行UI层面的处理
                    processedMsg = processPayResultAPI(activity, apiException, apiException.describe)
                }
                if (processedMsg) {
                    // 已处理
                    return
                }
                // 没有处理则交给外部自行处理
                var processedUnknownMsg = ""
                // Falls back to the throwable's message, or to an empty string when the throwable
                // is null or has no message.
                if (TextUtils.isEmpty(processedUnknownMsg) && throwable != null) {
                    processedUnknownMsg = throwable.message ?: ""
                }

                activity.finish()
                val configClient = ConfigCenter.prodConfig()
                // A cancel is reported only when the config value is exactly true, the throwable
                // is an OSException with code 1, and its message matches this text exactly. Any
                // other combination becomes a failure carrying client.getErrMsg(throwable), the
                // raw message and the code.
                if (configClient.config["enable_google_cancel_callback"] == true && throwable is OSException && throwable.code == 1 && TextUtils.equals(
                        "Launching billing failed | user canceled",
                        throwable.message
                    )
                ) {
                    client.onCancel("Launching billing failed | user canceled")
                } else {
                    client.onFailure(client.getErrMsg(throwable), processedUnknownMsg, code)
                }
            }
        }
    }

    /**
     * 处理API接口异常时的相关情况
     *
     * @param activity     支付页面
     * @param apiException API接口返回的异常
     * @param msg          异常的描述
     * @return: 是否已经处理
     */
    private fun processPayResultAPI(activity: Activity, apiException: APIException, msg: String): Boolean {
        // When the account type is 3, this branch does nothing and the risk and token checks below
        // still run.
        if (apiException.isPayLimit4Janpan) {
            //日本实名限额
            //游客不显示实名认证的弹窗界面
            if (SdkConfig.getInstance().currentAccountEntity.type != 3) {
                // Opens the pay-limit page built from the current account's uid and token and the
                // SDK language, then ends the payment as a cancel.
                WebManager.getInstance().load(
                    MDKOverSeaDomain.getPayLimitUrl(
                        SdkConfig.getInstance().currentAccountEntity.uid,
                        SdkConfig.getInstance().currentAccountEntity.token,
                        SdkConfig.getInstance().lang
                    ),
                    null,
                    null,
                    8,
                    ""
                )
                activity.finish()
                client.onCancel(msg)
                return true
            }
        }
        if (apiException.isPayRisk || apiException.isSpecificRisk || apiException.isAi) {
            //支付风控提醒
            //创建订单特定风控提醒
            //创建订单Ai拦截提醒
            var dialog: Dialog? = null
            // The dialog is declared before it is built so the listeners can refer to it. The
            // button, the title and the cancel listeners all do the same thing: dismiss, finish
            // and report onCancel(msg).
            dialog = OneButtonDialog(
                activity,
                OneButtonDialogView.OnClickListener {
                    dialog?.dismiss()
                    activity.finish()
                    client.onCancel(msg)
                },
                OneButtonDialogView.OnTitleClickListener { _, _ ->
                    dialog?.dismiss()
                    activity.finish()
                    client.onCancel(msg)
                },
                "",
                Icon.getIconPath("sdk/img/nav_close_default.png"),
                msg,
                OSTools.getString("tips_button_confirm")
            ).apply {
                setOnCancelListener {
                    dialog?.dismiss()
                    activity.finish()
                    client.onCancel(msg)
                }
            }

            dialog?.show()
            // Returns right after show(), so the client is told nothing until the user closes the
            // dialog.
            return true
        }
        // A token-invalid error is handled only with a non-empty message; otherwise the method
        // returns false and the subscriber reports a failure.
        if (apiException.isTokenInvalidWhenPay && !msg.isNullOrEmpty()) {
            TokenInvalidAction.invoke(activity, msg) {
                activity.finish()
                client.onCancel(msg)
            }
            return true
        }
        // False makes the subscriber finish the activity and decide between onCancel and onFailure
        // itself.
        return false
    }
}
