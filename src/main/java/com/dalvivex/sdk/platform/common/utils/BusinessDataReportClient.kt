/*
 * Collects key/value context for a flow and writes each report to the log with its scene, result
 * and the data set so far.
 */
package com.dalvivex.sdk.platform.common.utils

import com.landaRen.support.utils.LogUtils
import java.io.Serializable

/** Business events of a flow (a purchase): each scene's start, success and failure, with the data set so far. */
class BusinessDataReportClient : Serializable {
    private val data = LinkedHashMap<String, String>()

    fun setData(vararg pairs: Pair<String, Any>) {
        // Values are stored as strings. A repeated key keeps its first position but takes the new
        // value.
        pairs.forEach { data[it.first] = it.second.toString() }
    }

    fun reportStarting(scene: String) = report(scene, "start", "")

    fun reportSuccess(scene: String, msg: String, vararg extra: String) = report(scene, "success", msg, *extra)

    /**
     * The throwable's message is appended to msg directly, and a null t adds nothing.
     */
    fun reportFailure(scene: String, t: Throwable?, msg: String, vararg extra: String) =
        report(scene, "failure", msg + (t?.message ?: ""), *extra)

    private fun report(scene: String, result: String, msg: String, vararg extra: String) {
        LogUtils.i("business report: scene=$scene result=$result msg=$msg data=$data extra=${extra.toList()}")
    }
}
