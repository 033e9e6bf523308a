/*
 * Checks SmsStatusReceiver through the real send path and through a hand-made delivery result. The
 * test reads both the saved log row and the status reports that TestApi recorded. A part count, a
 * final status and the report the API receives must all agree.
 */
package com.calvemex.app.sms

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.calvemex.app.TestApi
import com.calvemex.app.data.SmsStatus
import com.calvemex.app.device.Phone
import com.calvemex.app.device.Radio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Radio::class])
class SmsStatusReceiverTest {
    private val api = TestApi()
    private val phone = Phone()
    private val container = phone.app.container
    private val logs = container.logRepository

    @After
    fun shutDown() = api.server.shutdown()

    @Test
    fun allPartsSentReportsSentOnceAndMarksTheRowSynced() {
        api.useIn(phone.app)
        // 13 characters times 20 gives 260, more than one SMS holds, so sendSms must split the
        // text. The next line expects 2 parts.
        val body = "Long message ".repeat(20)
        val id = logs.insertOutgoing(5, "+5", body, 0, 1, 2, 1)
        // With delivery reports off, SENT is the final state, and exactly one status is reported.
        assertEquals(2, container.smsSender.sendSms(id, 5, "+5", body, 1, 0, requestDeliveryReport = false).getOrThrow())
        phone.settle(1.0)
        val row = logs.logs.value.single()
        // The row only turns SENT once both part callbacks are in, as sentParts 2 shows. Two
        // callbacks still produce a single report.
        assertEquals(SmsStatus.SENT to 2, row.status to row.sentParts)
        assertTrue(row.apiSynced)
        assertEquals(listOf("""{"id":5,"status":"sent","sim_slot":0,"device_id":"android-sms-server"}"""), api.reports)
    }

    @Test
    fun aFailedDeliveryIsRecordedAndReportedFailed() {
        api.useIn(phone.app)
        val id = logs.insertOutgoing(6, "+6", "hi", 0, 1, 1, 1)
        // The delivery result is built by hand and broadcast to the receiver the way the radio
        // would send it, with RESULT_CANCELED (0) as its code.
        val report = Intent(phone.app, SmsStatusReceiver::class.java).setAction(SmsSender.ACTION_SMS_DELIVERED)
            .putExtra(SmsSender.EXTRA_LOCAL_ID, id)
        PendingIntent.getBroadcast(phone.app, 1, report, PendingIntent.FLAG_IMMUTABLE).send(phone.app, Activity.RESULT_CANCELED, null)
        phone.settle(1.0)
        val row = logs.logs.value.single()
        assertEquals(SmsStatus.FAILED, row.status)
        // The result code is written into the saved error, and the API receives that same text.
        assertEquals("Delivery report failed (resultCode=0)", row.errorMessage)
        assertTrue(row.apiSynced)
        assertEquals(listOf("""{"id":6,"status":"failed","error_message":"Delivery report failed (resultCode=0)","sim_slot":0,"device_id":"android-sms-server"}"""), api.reports)
    }
}
