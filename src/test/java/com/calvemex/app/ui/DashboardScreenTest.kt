/*
 * Runs the dashboard through Phone's screen reader. The first test covers the gateway controls and
 * their notification. The second covers the test-SMS form and resending failed rows, switching the
 * shadowed radio between failure and success.
 */
package com.calvemex.app.ui

import com.calvemex.app.TestApi
import com.calvemex.app.data.SmsStatus
import com.calvemex.app.device.Phone
import com.calvemex.app.device.Radio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Radio::class])
class DashboardScreenTest {
    private val api = TestApi()
    /**
     * Permissions are granted before launch, so no permission dialog is left waiting.
     */
    private val phone = Phone().apply { grant(*Phone.RUNTIME_PERMISSIONS) }
    private val logs = phone.app.container.logRepository

    @After
    fun shutDown() {
        // Destroys any service Phone still holds. It is null after a stop, hence the safe call.
        phone.service?.destroy()
        api.server.shutdown()
    }

    /**
     * A failing check prints the whole screen as its message.
     */
    private fun assertShows(vararg texts: String) = phone.screen().let { screen -> texts.forEach { assertTrue(screen, screen.contains(it)) } }

    @Test
    fun startPollNowRestartAndStopTheGateway() {
        api.useIn(phone.app)
        phone.launch().tap("Start")
        // Phone.screen wraps clickable text in brackets, so [Stop] means the button has switched
        // from Start.
        assertShows("Running", "No pending messages", "[Stop]")
        // Notifications read as title: text.
        assertEquals(listOf("SMS Server: No pending messages"), phone.notifications())

        api.queue(1, "+15550001")
        phone.tap("Poll now")
        phone.settle(1.0)
        assertEquals(1L, logs.logs.value.single().remoteId)
        assertShows("Dispatched 1 SMS")

        val before = phone.service
        phone.tap("Restart")
        // Restart must stop and start the service, so Phone ends up holding a new controller.
        assertNotSame(before, phone.service)
        assertShows("Running")
        phone.tap("Stop all sending")
        assertShows("Stopped", "[Start]")
        assertEquals(null, phone.service)
    }

    @Test
    fun testSmsRefusesBlanksThenSendsAndResendFailedSendsAgain() {
        api.useIn(phone.app)
        // A blank recipient counts as empty, so nothing is sent or logged.
        phone.launch().type("Recipient", " ")
        phone.type("Message", "Hi")
        phone.tap("Send")
        assertShows("Enter both recipient and message")
        assertTrue(logs.logs.value.isEmpty())

        // Any code other than RESULT_OK (-1) makes the shadowed radio report a failed send.
        Radio.resultCode = 1
        phone.type("Recipient", "+15550009")
        phone.tap("Send")
        assertEquals(SmsStatus.FAILED, logs.logs.value.single().status)
        // The SIM sits at slot index 0, and the dashboard shows it as slot 1.
        assertShows("Sending 0 · Sent 0 · Delivered 0 · Failed 1", "SIM 1 · slot 1")

        Radio.resultCode = android.app.Activity.RESULT_OK
        phone.tap("Resend failed")
        phone.settle(1.2)
        val row = logs.logs.value.single()
        // Resend reuses the same row, so its attempts rise to 2 and no new row is added.
        assertEquals(SmsStatus.DELIVERED to 2, row.status to row.attempts)
 assertShows("Sending 0 · Sent 0 · Delivered 1 · Failed 0")
    }
}
