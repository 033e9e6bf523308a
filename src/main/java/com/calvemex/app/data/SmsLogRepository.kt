/*
 * Wraps SmsLogDbHelper and keeps two StateFlows, the recent log list and the per-status counts, in
 * step with the table. Each write goes to the helper and then calls notifyChanged, which reads
 * both values again from the database. Plain reads such as getUnsyncedCallbacks pass straight
 * through and leave the flows unchanged.
 */
package com.calvemex.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SmsLogRepository(context: Context) {
    private val dbHelper = SmsLogDbHelper(context)

    /**
     * Both flows are filled from the database while the constructor runs, on the calling thread.
     */
    private val _logs = MutableStateFlow(dbHelper.getAllLogs())
    val logs: StateFlow<List<SmsLog>> = _logs.asStateFlow()

    private val _stats = MutableStateFlow(dbHelper.getStats())
    val stats: StateFlow<LogStats> = _stats.asStateFlow()

    /**
     * Re-queries up to 250 rows plus the counts after every write, so observers always see values
     * read back from the table.
     */
    private fun notifyChanged() {
        _logs.value = dbHelper.getAllLogs()
        _stats.value = dbHelper.getStats()
    }

    fun insertOutgoing(
        remoteId: Long?,
        recipient: String,
        body: String,
        simSlot: Int?,
        subscriptionId: Int?,
        totalParts: Int,
        attempts: Int,
    ): Long {
        val id = dbHelper.insertOutgoing(
            remoteId = remoteId,
            recipient = recipient,
            body = body,
            simSlot = simSlot,
            subscriptionId = subscriptionId,
            totalParts = totalParts,
            attempts = attempts,
        )
        notifyChanged()
        return id
    }

    fun prepareRetry(
        localId: Long,
        simSlot: Int?,
        subscriptionId: Int?,
        totalParts: Int,
    ): SmsLog? {
        val updated = dbHelper.prepareRetry(
            localId = localId,
            simSlot = simSlot,
            subscriptionId = subscriptionId,
            totalParts = totalParts,
        )
        // Observers are notified even when the row was missing and null is returned.
        notifyChanged()
        return updated
    }

    fun recordPartSent(localId: Long): SmsLog? {
        val updated = dbHelper.recordPartSent(localId)
        notifyChanged()
        return updated
    }

    fun recordPartDelivered(localId: Long): SmsLog? {
        val updated = dbHelper.recordPartDelivered(localId)
        notifyChanged()
        return updated
    }

    fun recordFailure(localId: Long, errorMessage: String): SmsLog? {
        val updated = dbHelper.recordFailure(localId, errorMessage)
        notifyChanged()
        return updated
    }

    fun markApiSynced(localId: Long) {
        dbHelper.markApiSynced(localId)
        notifyChanged()
    }

    /**
     * These reads go to the database each time and do not update the flows.
     */
    fun getUnsyncedCallbacks(): List<SmsLog> = dbHelper.getUnsyncedCallbacks()

    fun getFailedLogs(): List<SmsLog> = dbHelper.getFailedLogs()

    fun getCurrentStats(): LogStats = dbHelper.getStats()

    fun deleteLog(localId: Long) {
        dbHelper.deleteById(localId)
        notifyChanged()
    }

    fun clearAll() {
        dbHelper.clearAll()
        notifyChanged()
    }
}
