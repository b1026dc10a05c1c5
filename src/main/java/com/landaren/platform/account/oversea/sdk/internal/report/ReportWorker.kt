/*
 * Drains the encrypted event store to the upload endpoint in batches of up to 50, on one daemon
 * thread. start merges calls made close together into one run a second later. upload reads rows
 * above lastUploadedId, decrypts and parses each, and POSTs them as an array. It then advances the
 * cursor and asks PersistenceWorker to delete that many oldest rows. A rejected batch stops the
 * run and stays stored.
 */
package com.landaren.platform.account.oversea.sdk.internal.report

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.internal.report.data.ReportEventRepository
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.CryptoUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Uploads the stored events to {dataUploadUrl}/loginsdk/dataUpload as a JSON array, oldest first,
 * and has them deleted once the server accepted them (retcode 0). A failed upload keeps them for
 * the next start.
 */
internal object ReportWorker {
    private const val UPLOAD_PATH = "loginsdk/dataUpload"
    private const val BATCH_SIZE = 50
    private const val DELAY_MILLIS = 1000L

    /**
     * One thread, so uploads never overlap and lastUploadedId has a single writer. Daemon, so the
     * thread never keeps the process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "report-upload-thread").apply { isDaemon = true }
    }
    /**
     * True while a run is pending, so later start calls are absorbed into it.
     */
    private val scheduled = AtomicBoolean(false)

    // Events up to this id have been sent; their deletion may still be pending.
    @Volatile
    private var lastUploadedId = 0L

    /**
     * Schedules an upload shortly after, so events recorded together go in one batch.
     */
    fun start() {
        // Only the first caller schedules, so three starts within the second give one upload.
        if (!scheduled.compareAndSet(false, true)) return
        executor.schedule({
            // Cleared before the upload begins, so a start made during the upload schedules
            // another run for new events.
            scheduled.set(false)
            try {
                upload()
            } catch (e: Exception) {
                LogUtils.w("report upload failed: $e", path = "report/upload/error", module = Module.API)
            }
        }, DELAY_MILLIS, TimeUnit.MILLISECONDS)
    }

    private fun upload() {
        val host = PorteOSInfo.dataUploadUrl
        // Without an upload URL nothing is sent, and the events stay stored.
        if (host.isEmpty()) return
        while (true) {
            // The cursor skips rows already sent but not yet deleted, so they are not sent twice.
            val events = ReportEventRepository.queryAfter(lastUploadedId, BATCH_SIZE)
            if (events.isEmpty()) return
            val array = JsonArray()
            events.forEach { (_, content) ->
                try {
                    array.add(JsonParser.parseString(CryptoUtils.decrypt(content)))
                } catch (e: Exception) {
                    // An event that can't be read is dropped with the batch.
                    LogUtils.w("drop unreadable event: $e", path = "report/upload/drop", module = Module.API)
                }
            }
            // A batch with no readable events skips the POST but still advances the cursor and
            // deletes. For example, two unreadable rows out of two are dropped.
            if (array.size() > 0 && !send(host, array.toString())) return
            lastUploadedId = events.last().first
            // Deletes by count of the oldest rows, not by id, so it relies on every older row
            // having already been sent.
            PersistenceWorker.deleteReportedEvents(events.size)
            // A short batch means the table is drained, while a full batch of 50 loops for the
            // next one.
            if (events.size < BATCH_SIZE) return
        }
    }

    private fun send(host: String, body: String): Boolean {
        // The path is joined with exactly one slash, so hosts up and up/ both give
        // up/loginsdk/dataUpload.
        val url = (if (host.endsWith("/")) host else "$host/") + UPLOAD_PATH
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // The blocking execute runs on the worker thread. A network exception propagates up to the
        // catch in start.
        HttpUtils.okHttpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val retcode = try {
                JsonParser.parseString(text).asJsonObject.get("retcode")?.asInt
            } catch (e: Exception) {
                null
            }
            // Needs both an HTTP success status and retcode 0. A body that does not parse gives a
            // null retcode and counts as rejected.
            val ok = response.isSuccessful && retcode == 0
            if (!ok) {
                LogUtils.w("report upload rejected: http=${response.code}, body=$text", path = "report/upload/failed", module = Module.API)
            }
            return ok
        }
    }
}
