/*
 * Checks the logs screen with two rows inserted directly into the repository. The test checks the
 * newest-first order, the per-row detail lines, and delete, resend and clear-all through both the
 * screen and the repository flows.
 */
package com.calvemex.app.ui

import com.calvemex.app.data.SmsStatus
import com.calvemex.app.device.Phone
import com.calvemex.app.device.Radio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Radio::class])
class LogsScreenTest {
    @Test
    fun logsShowNewestFirstAndCanBeResentDeletedAndCleared() {
        val phone = Phone().apply { grant(*Phone.RUNTIME_PERMISSIONS) }
        val logs = phone.app.container.logRepository
        val first = logs.insertOutgoing(null, "+1", "first", 0, 1, 1, 1)
        logs.recordFailure(first, "No cellular service")
        // This row is inserted after the first one, so it gets the higher id and must be listed
        // first. Its null arguments give a row with no SIM line.
        val second = logs.insertOutgoing(null, "+2", "second", null, null, 2, 1)
        phone.launch().tap("Logs")
        val screen = phone.screen()
        // The header counts all rows and the failed ones. The unsent two-part row shows 0 sent of
        // 2.
        assertTrue(screen, screen.contains("2 messages, 1 failed\n[Clear all]\n+2 · SENDING\nsecond\nParts: 0 sent, 0 delivered of 2 · Attempts: 1\n"))
        assertTrue(screen, screen.contains("+1 · FAILED\nfirst\nParts: 0 sent, 0 delivered of 1 · Attempts: 1 · SIM slot 1\nError: No cellular service"))

        // The first Delete button belongs to the newest row, so the second message goes.
        phone.tap("Delete")
        assertEquals(listOf(first), logs.logs.value.map { it.localId })
        // The stats follow deletions: the only SENDING row is gone.
        assertEquals(0, logs.stats.value.sending)
        assertTrue(second > first)

        // Resend acts on the remaining failed row. Its attempts go to 2, and the old error is
        // cleared.
        phone.tap("Resend")
        phone.settle(1.2)
        val resent = logs.logs.value.single()
        assertEquals(Triple(SmsStatus.DELIVERED, 2, null), Triple(resent.status, resent.attempts, resent.errorMessage))

        phone.tap("Clear all")
        assertTrue(logs.logs.value.isEmpty())
        assertTrue(phone.screen().contains("No messages yet"))
    }
}
