/*
 * Stores report events on a dedicated background looper thread. Each event is encrypted on the
 * caller's thread before it is queued. Insert and delete requests are posted as messages and
 * handled one at a time, in order, on that single thread, so the storage calls made here never
 * overlap. init must run before recordEvent or deleteReportedEvents, because both post to the
 * handler it creates.
 */
package com.landaren.platform.account.oversea.sdk.internal.report

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.landaren.platform.account.oversea.sdk.internal.report.data.ReportEventRepository
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.CryptoUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

internal object PersistenceWorker {
    private const val PERSISTENCE = 1
    private const val DELETE = 2

    /**
     * When more than this many rows are stored, each insert first trims the oldest
     * deprecatedPercentage percent of them.
     */
    private var persistenceLimitation = 500
    private var deprecatedPercentage = 10

    /**
     * Using this before init throws UninitializedPropertyAccessException. recordEvent catches it
     * and logs a warning; deleteReportedEvents lets it propagate.
     */
    private lateinit var sHandler: Handler

    fun init() {
        initReportThread()
    }

    private fun initReportThread() {
        val thread = HandlerThread("persistence-thread")
        thread.start()

        sHandler = object : Handler(thread.looper) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    PERSISTENCE -> persistenceRecord((msg.obj as InsertMsgObject).detail)
                    DELETE -> ReportEventRepository.deleteOldestEvents((msg.obj as DeleteMsgObject).count)
                }
            }
        }
    }

    fun recordEvent(event: String) {
        try {
            // If encryption throws, the event is logged as an error and dropped, never stored
            // unencrypted.
            val encodeEvent = CryptoUtils.encrypt(event)
            sHandler.sendMessage(
                obtainMessage(
                    PERSISTENCE,
                    InsertMsgObject(encodeEvent)
                )
            )
        } catch (e: Exception) {
            LogUtils.w("recordEvent err: $e", path = "report/db/report/error", module = Module.API)
            e.printStackTrace()
        }
    }

    fun deleteReportedEvents(count: Int) {
        sHandler.sendMessage(obtainMessage(DELETE, DeleteMsgObject(count)))
    }

    internal fun persistenceRecord(event: String) {
        val count = ReportEventRepository.count()
        if (count > persistenceLimitation) {
            // Integer arithmetic: with 501 rows and 10 percent, 5010 / 100 deletes the 50 oldest
            // rows before the insert.
            val del = count * deprecatedPercentage / 100
            ReportEventRepository.deleteOldestEvents(del)
        }
        ReportEventRepository.insert(event)
    }

    private fun obtainMessage(what: Int, obj: Any): Message {
        // Message.obtain takes an instance from the platform's message pool instead of allocating
        // one.
        val message = Message.obtain()
        message.what = what
        message.obj = obj
        return message
    }

    internal class DeleteMsgObject(val count: Int)
    internal class InsertMsgObject(val detail: String)
}
