/*
 * Keeps a local log of outgoing SMS messages in one SQLite table and moves each row through the
 * statuses sending, sent, delivered and failed. A send starts with insertOutgoing or prepareRetry,
 * which put the row in SENDING with zeroed part counters. recordPartSent and recordPartDelivered
 * then count parts up to the total, and recordFailure can end the row at any point. Each status
 * change clears api_synced, so getUnsyncedCallbacks returns the row until markApiSynced is called
 * for it. Public methods are synchronized on the helper, so read-then-write steps on one instance
 * do not interleave.
 */
package com.calvemex.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Passing the application context means the helper never keeps an Activity or Service context
 * alive.
 */
class SmsLogDbHelper(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION,
) {
    /**
     * Runs once, when the database file is first created, and builds the table and both indexes.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_LOGS (
                $COL_LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_REMOTE_ID INTEGER NULL,
                $COL_RECIPIENT TEXT NOT NULL,
                $COL_BODY TEXT NOT NULL,
                $COL_STATUS TEXT NOT NULL,
                $COL_SIM_SLOT INTEGER NULL,
                $COL_SUBSCRIPTION_ID INTEGER NULL,
                $COL_TOTAL_PARTS INTEGER NOT NULL DEFAULT 1,
                $COL_SENT_PARTS INTEGER NOT NULL DEFAULT 0,
                $COL_DELIVERED_PARTS INTEGER NOT NULL DEFAULT 0,
                $COL_ATTEMPTS INTEGER NOT NULL DEFAULT 1,
                $COL_ERROR_MESSAGE TEXT NULL,
                $COL_API_SYNCED INTEGER NOT NULL DEFAULT 0,
                $COL_CREATED_AT INTEGER NOT NULL,
                $COL_UPDATED_AT INTEGER NOT NULL
            )
            """.trimIndent(),
        )

        // Supports the status filter in getFailedLogs and the GROUP BY in getStats.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sms_logs_status ON $TABLE_LOGS ($COL_STATUS)")
        // Matches the api_synced and remote_id filters used by getUnsyncedCallbacks.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sms_logs_sync ON $TABLE_LOGS ($COL_API_SYNCED, $COL_REMOTE_ID)")
    }

    /**
     * Upgrades change nothing here, so a higher DB_VERSION leaves an existing table's columns as
     * they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Creates a row in SENDING with no sent or delivered parts and returns its new local_id.
     * insertOrThrow raises an exception on failure instead of returning -1.
     */
    @Synchronized
    fun insertOutgoing(
        remoteId: Long?,
        recipient: String,
        body: String,
        simSlot: Int?,
        subscriptionId: Int?,
        totalParts: Int,
        attempts: Int,
    ): Long {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            if (remoteId != null) put(COL_REMOTE_ID, remoteId) else putNull(COL_REMOTE_ID)
            put(COL_RECIPIENT, recipient)
            put(COL_BODY, body)
            put(COL_STATUS, SmsStatus.SENDING.apiValue)
            if (simSlot != null) put(COL_SIM_SLOT, simSlot) else putNull(COL_SIM_SLOT)
            if (subscriptionId != null) put(COL_SUBSCRIPTION_ID, subscriptionId)
            else putNull(COL_SUBSCRIPTION_ID)
            // A part count of 0 or less is stored as 1, for example totalParts = 0 becomes 1, so
            // that one recordPartSent call can complete the message.
            put(COL_TOTAL_PARTS, totalParts.coerceAtLeast(1))
            put(COL_SENT_PARTS, 0)
            put(COL_DELIVERED_PARTS, 0)
            // Attempts are stored as at least 1, the same as the column default.
            put(COL_ATTEMPTS, attempts.coerceAtLeast(1))
            putNull(COL_ERROR_MESSAGE)
            put(COL_API_SYNCED, 0)
            put(COL_CREATED_AT, now)
            put(COL_UPDATED_AT, now)
        }
        return writableDatabase.insertOrThrow(TABLE_LOGS, null, values)
    }

    /**
     * Reuses an existing row for another send. The status goes back to SENDING, the part counters
     * and error are cleared, and attempts goes up by one (2 becomes 3). remote_id and created_at
     * are kept. Returns null if the row is gone, otherwise the row as re-read after the update.
     */
    @Synchronized
    fun prepareRetry(
        localId: Long,
        simSlot: Int?,
        subscriptionId: Int?,
        totalParts: Int,
    ): SmsLog? {
        val existing = getById(localId) ?: return null
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put(COL_STATUS, SmsStatus.SENDING.apiValue)
            if (simSlot != null) put(COL_SIM_SLOT, simSlot) else putNull(COL_SIM_SLOT)
            if (subscriptionId != null) put(COL_SUBSCRIPTION_ID, subscriptionId)
            else putNull(COL_SUBSCRIPTION_ID)
            put(COL_TOTAL_PARTS, totalParts.coerceAtLeast(1))
            put(COL_SENT_PARTS, 0)
            put(COL_DELIVERED_PARTS, 0)
            // The count comes from the row read above, so it relies on the method lock to avoid
            // two retries both writing the same value.
            put(COL_ATTEMPTS, existing.attempts + 1)
            putNull(COL_ERROR_MESSAGE)
            put(COL_API_SYNCED, 0)
            put(COL_UPDATED_AT, now)
        }
        writableDatabase.update(TABLE_LOGS, values, "$COL_LOCAL_ID = ?", arrayOf(localId.toString()))
        return getById(localId)
    }

    /**
     * Counts one more sent part and returns the updated row, or null if it does not exist. With
     * totalParts = 3, the first two calls only raise sent_parts to 1 and 2; the third reaches 3 >=
     * 3 and sets SENT.
     */
    @Synchronized
    fun recordPartSent(localId: Long): SmsLog? {
        val current = getById(localId) ?: return null
        val nextSentParts = current.sentParts + 1
        val now = System.currentTimeMillis()

        val values = ContentValues().apply {
            put(COL_SENT_PARTS, nextSentParts)
            put(COL_UPDATED_AT, now)
            // FAILED and DELIVERED are left alone, so a sent callback that arrives after a
            // delivery report cannot move the row back to SENT.
            if (
                current.status != SmsStatus.FAILED &&
                current.status != SmsStatus.DELIVERED &&
                nextSentParts >= current.totalParts
            ) {
                put(COL_STATUS, SmsStatus.SENT.apiValue)
                // Clearing the flag queues the new status for getUnsyncedCallbacks.
                put(COL_API_SYNCED, 0)
            }
        }

        writableDatabase.update(TABLE_LOGS, values, "$COL_LOCAL_ID = ?", arrayOf(localId.toString()))
        return getById(localId)
    }

    /**
     * Counts one more delivered part in the same way as recordPartSent. Only FAILED blocks the
     * change, so the row can reach DELIVERED from SENDING or SENT, for example when delivery
     * reports come before every sent callback.
     */
    @Synchronized
    fun recordPartDelivered(localId: Long): SmsLog? {
        val current = getById(localId) ?: return null
        val nextDeliveredParts = current.deliveredParts + 1
        val now = System.currentTimeMillis()

        val values = ContentValues().apply {
            put(COL_DELIVERED_PARTS, nextDeliveredParts)
            put(COL_UPDATED_AT, now)
            if (
                current.status != SmsStatus.FAILED &&
                nextDeliveredParts >= current.totalParts
            ) {
                put(COL_STATUS, SmsStatus.DELIVERED.apiValue)
                put(COL_API_SYNCED, 0)
            }
        }

        writableDatabase.update(TABLE_LOGS, values, "$COL_LOCAL_ID = ?", arrayOf(localId.toString()))
        return getById(localId)
    }

    /**
     * Sets FAILED regardless of the current status or counters, keeps the given message and queues
     * the row for sync again.
     */
    @Synchronized
    fun recordFailure(localId: Long, errorMessage: String): SmsLog? {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put(COL_STATUS, SmsStatus.FAILED.apiValue)
            put(COL_ERROR_MESSAGE, errorMessage)
            put(COL_API_SYNCED, 0)
            put(COL_UPDATED_AT, now)
        }
        writableDatabase.update(TABLE_LOGS, values, "$COL_LOCAL_ID = ?", arrayOf(localId.toString()))
        return getById(localId)
    }

    /**
     * Sets api_synced to 1. Rows that do not exist are ignored, because the update then matches
     * nothing.
     */
    @Synchronized
    fun markApiSynced(localId: Long) {
        val values = ContentValues().apply {
            put(COL_API_SYNCED, 1)
            // Bumping updated_at also changes where the row falls in time-ordered reads.
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        writableDatabase.update(TABLE_LOGS, values, "$COL_LOCAL_ID = ?", arrayOf(localId.toString()))
    }

    /**
     * Returns rows that have a remote id and an unsynced sent, delivered or failed status, oldest
     * change first. Rows still sending or pending are held back until they change status.
     */
    @Synchronized
    fun getUnsyncedCallbacks(): List<SmsLog> {
        return queryList(
            """
            SELECT * FROM $TABLE_LOGS
            WHERE $COL_REMOTE_ID IS NOT NULL
              AND $COL_API_SYNCED = 0
              AND $COL_STATUS IN ('sent', 'delivered', 'failed')
            ORDER BY $COL_UPDATED_AT ASC
            """.trimIndent(),
            emptyArray(),
        )
    }

    @Synchronized
    fun getFailedLogs(): List<SmsLog> {
        return queryList(
            "SELECT * FROM $TABLE_LOGS WHERE $COL_STATUS = ? ORDER BY $COL_LOCAL_ID ASC",
            arrayOf(SmsStatus.FAILED.apiValue),
        )
    }

    /**
     * Returns the newest rows first by local_id, at most limit of them; the limit is bound as a
     * query argument.
     */
    @Synchronized
    fun getAllLogs(limit: Int = 250): List<SmsLog> {
        return queryList(
            "SELECT * FROM $TABLE_LOGS ORDER BY $COL_LOCAL_ID DESC LIMIT ?",
            arrayOf(limit.toString()),
        )
    }

    /**
     * Counts rows per status with one grouped query; any status with no rows stays 0.
     */
    @Synchronized
    fun getStats(): LogStats {
        var sending = 0
        var sent = 0
        var delivered = 0
        var failed = 0

        readableDatabase.rawQuery(
            "SELECT $COL_STATUS, COUNT(*) FROM $TABLE_LOGS GROUP BY $COL_STATUS",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                when (SmsStatus.fromApiValue(cursor.getString(0))) {
                    SmsStatus.SENDING -> sending = cursor.getInt(1)
                    SmsStatus.SENT -> sent = cursor.getInt(1)
                    SmsStatus.DELIVERED -> delivered = cursor.getInt(1)
                    SmsStatus.FAILED -> failed = cursor.getInt(1)
                    // Rows whose status text is not recognised are parsed as PENDING, so they are
                    // not counted here either.
                    SmsStatus.PENDING -> Unit
                }
            }
        }

        return LogStats(
            sending = sending,
            sent = sent,
            delivered = delivered,
            failed = failed,
        )
    }

    /**
     * Deletes every row; the AUTOINCREMENT key keeps counting from its previous highest value.
     */
    @Synchronized
    fun clearAll() {
        writableDatabase.delete(TABLE_LOGS, null, null)
    }

    @Synchronized
    fun deleteById(localId: Long) {
        writableDatabase.delete(TABLE_LOGS, "$COL_LOCAL_ID = ?", arrayOf(localId.toString()))
    }

    /**
     * Reads a single row by local_id, or returns null; the update methods use it both before and
     * after writing.
     */
    @Synchronized
    fun getById(localId: Long): SmsLog? {
        return queryList(
            "SELECT * FROM $TABLE_LOGS WHERE $COL_LOCAL_ID = ? LIMIT 1",
            arrayOf(localId.toString()),
        ).firstOrNull()
    }

    /**
     * Not synchronized itself; it is reached only through the synchronized public methods. The
     * cursor is closed by use even if readRow throws.
     */
    private fun queryList(sql: String, args: Array<String>): List<SmsLog> {
        val result = mutableListOf<SmsLog>()
        readableDatabase.rawQuery(sql, args).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(readRow(cursor))
            }
        }
        return result
    }

    /**
     * Nullable columns are checked with isNull first so that SQL NULL stays null and is not read
     * as 0. getColumnIndexOrThrow fails fast if a query omits a column.
     */
    private fun readRow(cursor: Cursor): SmsLog {
        val remoteIdIdx = cursor.getColumnIndexOrThrow(COL_REMOTE_ID)
        val simSlotIdx = cursor.getColumnIndexOrThrow(COL_SIM_SLOT)
        val subIdIdx = cursor.getColumnIndexOrThrow(COL_SUBSCRIPTION_ID)
        val errorIdx = cursor.getColumnIndexOrThrow(COL_ERROR_MESSAGE)

        return SmsLog(
            localId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_LOCAL_ID)),
            remoteId = if (cursor.isNull(remoteIdIdx)) null else cursor.getLong(remoteIdIdx),
            recipient = cursor.getString(cursor.getColumnIndexOrThrow(COL_RECIPIENT)),
            body = cursor.getString(cursor.getColumnIndexOrThrow(COL_BODY)),
            status = SmsStatus.fromApiValue(cursor.getString(cursor.getColumnIndexOrThrow(COL_STATUS))),
            simSlot = if (cursor.isNull(simSlotIdx)) null else cursor.getInt(simSlotIdx),
            subscriptionId = if (cursor.isNull(subIdIdx)) null else cursor.getInt(subIdIdx),
            totalParts = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TOTAL_PARTS)),
            sentParts = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SENT_PARTS)),
            deliveredParts = cursor.getInt(cursor.getColumnIndexOrThrow(COL_DELIVERED_PARTS)),
            attempts = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ATTEMPTS)),
            errorMessage = if (cursor.isNull(errorIdx)) null else cursor.getString(errorIdx),
            apiSynced = cursor.getInt(cursor.getColumnIndexOrThrow(COL_API_SYNCED)) == 1,
            createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(COL_CREATED_AT)),
            updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow(COL_UPDATED_AT)),
        )
    }

    companion object {
        /**
         * Changing the file name makes the app start a new, empty database.
         */
        private const val DB_NAME = "sms_server_logs.db"
        private const val DB_VERSION = 1

        private const val TABLE_LOGS = "sms_logs"
        private const val COL_LOCAL_ID = "local_id"
        private const val COL_REMOTE_ID = "remote_id"
        private const val COL_RECIPIENT = "recipient"
        private const val COL_BODY = "body"
        private const val COL_STATUS = "status"
        private const val COL_SIM_SLOT = "sim_slot"
        private const val COL_SUBSCRIPTION_ID = "subscription_id"
        private const val COL_TOTAL_PARTS = "total_parts"
        private const val COL_SENT_PARTS = "sent_parts"
        private const val COL_DELIVERED_PARTS = "delivered_parts"
        private const val COL_ATTEMPTS = "attempts"
        private const val COL_ERROR_MESSAGE = "error_message"
        private const val COL_API_SYNCED = "api_synced"
        private const val COL_CREATED_AT = "created_at"
        private const val COL_UPDATED_AT = "updated_at"
    }
}
