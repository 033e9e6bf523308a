/*
 * Drives SmsPollingService through Phone against TestApi. Queued messages are fetched, sent over
 * the shadowed radio, logged and reported back, and failed polls are counted in serviceState.
 * serviceState belongs to the companion object and so outlives a single test. For that reason each
 * test ends by stopping the service, which resets that state for the next test.
 */
package com.calvemex.app.service

import com.calvemex.app.TestApi
import com.calvemex.app.data.SmsStatus
import com.calvemex.app.device.Phone
import com.calvemex.app.device.Radio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Radio::class])
class SmsPollingServiceTest {
    private val api = TestApi()
    private val phone = Phone()
    private val logs = phone.app.container.logRepository
    /**
     * The state is read anew on each access, because the flow's value changes while the service
     * works.
     */
    private val state get() = SmsPollingService.serviceState.value

    @After
    fun stop() {
        SmsPollingService.stop(phone.app)
        phone.settle()
        api.server.shutdown()
    }

    @Test
    fun pollSendsAndLogsQueuedMessagesAndReportsAFailedSend() {
        api.useIn(phone.app)
        api.queue(1, "+15550001")
        api.queue(2, "")
        SmsPollingService.start(phone.app)
        // Two seconds of real time let the poll, both sends, the delivery step and the status
        // reports finish.
        phone.settle(2.0)

        val rows = logs.logs.value.associateBy { it.remoteId }
        assertEquals(SmsStatus.DELIVERED, rows.getValue(1).status)
        assertEquals(SmsStatus.FAILED, rows.getValue(2).status)
        // Every row was tried exactly once, and its final status reached the API.
        assertTrue(rows.values.all { it.apiSynced && it.attempts == 1 })
        assertTrue(api.reports.any { it.startsWith("""{"id":2,"status":"failed","error_message":"Recipient number is empty."""") })
        // Message 1 is reported twice, first sent and then delivered, in that order. The status is
        // cut out of each raw JSON report.
        assertEquals(listOf("sent", "delivered"), api.reports.filter { it.startsWith("""{"id":1,""") }.map { it.substringAfter("status\":\"").substringBefore('"') })
        assertTrue(state.isRunning)
        assertEquals("Dispatched 2 SMS", state.lastMessage)
        assertEquals(listOf("SMS Server: Dispatched 2 SMS"), phone.notifications())

        SmsPollingService.stop(phone.app)
        phone.settle()
        // Stopping resets the whole shared state to its defaults, not just isRunning.
        assertEquals(ServiceUiState(), state)
    }

    @Test
    fun failedFetchesCountUpAndUnsyncedRowsAreReportedOnALaterPoll() {
        api.useIn(phone.app)
        val id = logs.insertOutgoing(9, "+9", "missed", 0, 1, 1, 1)
        // This row failed locally before the server could be reached, so it starts out unsynced.
        logs.recordFailure(id, "radio off")
        api.down = true
        SmsPollingService.start(phone.app)
        phone.settle(1.0)
        assertEquals(1, state.consecutiveErrors)
        // TestApi answers 503 while down, and the client turns that status line into the error
        // text.
        assertEquals("HTTP 503 Server Error", state.lastError)
        assertFalse(logs.logs.value.single().apiSynced)

        api.down = false
        // pollNow polls at once instead of waiting for the interval.
        SmsPollingService.pollNow(phone.app)
        phone.settle(1.0)
        // The fetch finds nothing new, so the only report is the old failure, with its saved error
        // and the default device ID.
        assertEquals(listOf("""{"id":9,"status":"failed","error_message":"radio off","sim_slot":0,"device_id":"android-sms-server"}"""), api.reports)
        assertTrue(logs.logs.value.single().apiSynced)
        // A successful poll clears the error count and lastError.
        assertEquals(0, state.consecutiveErrors)
        assertEquals(null, state.lastError)
    }
}
