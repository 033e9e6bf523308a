// Device stand-in (not app code): the phone's radio. Every SMS that the app hands to SmsManager
// is queued here, and Phone answers its sent and delivered PendingIntents as a radio would.
package com.calvemex.app.device

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class Radio : ShadowSmsManager() {
    class Sms(val recipient: String, val parts: List<String>, val sent: List<PendingIntent>, val delivered: List<PendingIntent>)

    @Implementation
    override fun sendTextMessage(
        destinationAddress: String,
        scAddress: String?,
        text: String,
        sentIntent: PendingIntent?,
        deliveryIntent: PendingIntent?,
    ) {
        outbox.add(Sms(destinationAddress, listOf(text), listOfNotNull(sentIntent), listOfNotNull(deliveryIntent)))
    }

    @Implementation
    override fun sendMultipartTextMessage(
        destinationAddress: String,
        scAddress: String?,
        parts: ArrayList<String>,
        sentIntents: ArrayList<PendingIntent>?,
        deliveryIntents: ArrayList<PendingIntent>?,
    ) {
        outbox.add(Sms(destinationAddress, parts, sentIntents.orEmpty(), deliveryIntents.orEmpty()))
    }

    companion object {
        val outbox = ConcurrentLinkedQueue<Sms>()

        /** The result code that the radio answers sends with; a failure code skips delivery. */
        @Volatile
        var resultCode = Activity.RESULT_OK

        /** The error code that a failing send fills into its sent intent, as the telephony stack does. */
        @Volatile
        var errorCode = -1

        private val deliveries = mutableListOf<Pair<Long, PendingIntent>>()

        /** A new phone's radio: nothing queued, sends succeed. */
        fun reset() {
            outbox.clear()
            deliveries.clear()
            resultCode = Activity.RESULT_OK
            errorCode = -1
        }

        /**
         * Answers every queued SMS as sent (or failed), and its delivery reports half a second
         * later, as a network would; returns the SMS that went out.
         */
        fun transmit(context: Context): List<Sms> {
            val now = System.currentTimeMillis()
            deliveries.filter { it.first <= now }.forEach { it.second.send(context, Activity.RESULT_OK, null) }
            deliveries.removeAll { it.first <= now }
            return generateSequence { outbox.poll() }.toList().onEach { sms ->
                val fillIn = if (resultCode == Activity.RESULT_OK) null else Intent().putExtra("errorCode", errorCode)
                sms.sent.forEach { it.send(context, resultCode, fillIn) }
                if (resultCode == Activity.RESULT_OK) sms.delivered.forEach { deliveries += now + 500 to it }
            }
        }
    }
}
