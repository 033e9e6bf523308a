/*
 * Sends an SMS through the platform SmsManager for a chosen subscription and attaches broadcast
 * PendingIntents, aimed at SmsStatusReceiver, to every part. sendSms splits the body, builds one
 * sent intent per part and, when asked, one delivery intent per part, then uses the single-part or
 * multipart send call. Each intent carries the local id, optional remote id, part index, part
 * count and optional SIM slot under the companion's extra keys, which the receiver reads back. The
 * companion also turns platform result codes into error text.
 */
package com.calvemex.app.sms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

class SmsSender(private val context: Context) {

    /**
     * Used for the system service and the PendingIntents so they don't hold a short-lived Activity
     * or Service context.
     */
    private val appContext = context.applicationContext

    @Suppress("DEPRECATION")
    fun getSmsManager(subscriptionId: Int): SmsManager {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val systemSmsManager = appContext.getSystemService(SmsManager::class.java)
            if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                systemSmsManager.createForSubscriptionId(subscriptionId)
            } else {
                systemSmsManager
            }
        } else {
            if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
            } else {
                SmsManager.getDefault()
            }
        }
    }

    /**
     * Any exception from getting the manager or splitting yields 1, and an empty split also counts
     * as 1, so callers always get at least one.
     */
    fun countParts(body: String, subscriptionId: Int): Int {
        return runCatching {
            val manager = getSmsManager(subscriptionId)
            manager.divideMessage(body).size.coerceAtLeast(1)
        }.getOrDefault(1)
    }

    /**
     * Sends [body] to [recipient] and returns how many SMS parts were dispatched.
     * Status events are delivered via broadcasts handled by [SmsStatusReceiver].
     */
    @Suppress("DEPRECATION", "LongParameterList")
    fun sendSms(
        localId: Long,
        remoteId: Long?,
        recipient: String,
        body: String,
        subscriptionId: Int,
        simSlot: Int?,
        requestDeliveryReport: Boolean
    ): Result<Int> = runCatching {
        // A blank number fails after trimming; both require calls throw inside runCatching and
        // come back as a failed Result, not an exception.
        val destination = recipient.trim()
        require(destination.isNotEmpty()) { "Recipient number is empty." }
        require(body.isNotEmpty()) { "SMS body is empty." }

        val smsManager = getSmsManager(subscriptionId)
        val parts = ArrayList(smsManager.divideMessage(body))
        // This count is the success value of the Result and the total parts written into every
        // status intent.
        val totalParts = parts.size.coerceAtLeast(1)

        // A one-part body goes through sendTextMessage as part 0 of 1; longer bodies use the
        // multipart call, whose intent lists must match parts by index.
        if (totalParts == 1) {
            val sentIntent = buildStatusPendingIntent(
                action = ACTION_SMS_SENT,
                localId = localId,
                remoteId = remoteId,
                partIndex = 0,
                totalParts = 1,
                simSlot = simSlot,
                isDelivery = false
            )
            val deliveredIntent = if (requestDeliveryReport) {
                buildStatusPendingIntent(
                    action = ACTION_SMS_DELIVERED,
                    localId = localId,
                    remoteId = remoteId,
                    partIndex = 0,
                    totalParts = 1,
                    simSlot = simSlot,
                    isDelivery = true
                )
            } else {
                null
            }
            smsManager.sendTextMessage(destination, null, parts[0], sentIntent, deliveredIntent)
        } else {
            val sentIntents = ArrayList<PendingIntent>(totalParts)
            val deliveredIntents = if (requestDeliveryReport) {
                ArrayList<PendingIntent>(totalParts)
            } else {
                null
            }
            // Each part gets its own partIndex and so its own request code, giving one broadcast
            // per part.
            for (index in 0 until totalParts) {
                sentIntents.add(
                    buildStatusPendingIntent(
                        action = ACTION_SMS_SENT,
                        localId = localId,
                        remoteId = remoteId,
                        partIndex = index,
                        totalParts = totalParts,
                        simSlot = simSlot,
                        isDelivery = false
                    )
                )
                deliveredIntents?.add(
                    buildStatusPendingIntent(
                        action = ACTION_SMS_DELIVERED,
                        localId = localId,
                        remoteId = remoteId,
                        partIndex = index,
                        totalParts = totalParts,
                        simSlot = simSlot,
                        isDelivery = true
                    )
                )
            }
            smsManager.sendMultipartTextMessage(
                destination,
                null,
                parts,
                sentIntents,
                deliveredIntents
            )
        }

        totalParts
    }

    private fun buildStatusPendingIntent(
        action: String,
        localId: Long,
        remoteId: Long?,
        partIndex: Int,
        totalParts: Int,
        simSlot: Int?,
        isDelivery: Boolean
    ): PendingIntent {
        val intent = Intent(appContext, SmsStatusReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_LOCAL_ID, localId)
            remoteId?.let { putExtra(EXTRA_REMOTE_ID, it) }
            putExtra(EXTRA_PART_INDEX, partIndex)
            putExtra(EXTRA_TOTAL_PARTS, totalParts)
            simSlot?.let { putExtra(EXTRA_SIM_SLOT, it) }
        }
        // Intent matching ignores extras, so without distinct request codes the parts and the
        // sent/delivered pair would share one PendingIntent and FLAG_UPDATE_CURRENT would
        // overwrite its extras.
        val requestCode = computeRequestCode(localId, partIndex, isDelivery)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // Android 12 and later require an explicit mutability flag on PendingIntents; mutable
            // lets the system fill in the "errorCode" extra that SmsStatusReceiver reads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
        return PendingIntent.getBroadcast(appContext, requestCode, intent, flags)
    }

    companion object {
        const val ACTION_SMS_SENT = "com.calvemex.app.SMS_SENT"
        const val ACTION_SMS_DELIVERED = "com.calvemex.app.SMS_DELIVERED"
        const val EXTRA_LOCAL_ID = "extra_local_id"
        const val EXTRA_REMOTE_ID = "extra_remote_id"
        const val EXTRA_PART_INDEX = "extra_part_index"
        const val EXTRA_TOTAL_PARTS = "extra_total_parts"
        const val EXTRA_SIM_SLOT = "extra_sim_slot"

        /**
         * Packs the last five digits of localId, the part index clamped to 0..99 and a delivery
         * bit: localId 123456, part 3, delivery gives 23456*200 + 6 + 1 = 4691207. The largest
         * code, 19,999,999, fits in an Int.
         */
        fun computeRequestCode(localId: Long, partIndex: Int, isDelivery: Boolean): Int {
            val base = (localId % 100_000).toInt() * 200 + partIndex.coerceIn(0, 99) * 2
            return if (isDelivery) base + 1 else base
        }

        /**
         * Unknown codes fall back to the raw resultCode; errorCode is appended only when 0 or
         * more, since the receiver passes -1 when none was sent. NO_SERVICE with errorCode 5 gives
         * "No cellular service (errorCode=5)".
         */
        fun mapSmsResultError(resultCode: Int, errorCode: Int): String {
            val reason = when (resultCode) {
                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Generic radio/carrier failure"
                SmsManager.RESULT_ERROR_RADIO_OFF -> "Cellular radio is off (Airplane mode?)"
                SmsManager.RESULT_ERROR_NULL_PDU -> "Null PDU error"
                SmsManager.RESULT_ERROR_NO_SERVICE -> "No cellular service"
                SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "SMS rate limit exceeded by OS"
                SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "Short code SMS not allowed"
                SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "Short code SMS permanently denied"
                else -> "SMS send failed (resultCode=$resultCode)"
            }
            return if (errorCode >= 0) "$reason (errorCode=$errorCode)" else reason
        }
    }
}
