package com.calvemex.app

import com.calvemex.app.device.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone().apply { TestApi().useIn(app) }

    @Test
    fun opensWithTopBarAndThreeTabs() {
        phone.launch()
        val screen = phone.screen()
        listOf("SMS Server", "(x) Dashboard", "( ) Logs", "( ) Settings").forEach { assertTrue(screen, screen.contains(it)) }
        phone.tap("Logs")
        assertTrue(phone.screen().contains("No messages yet"))
        phone.tap("Settings")
        assertTrue(phone.screen().contains("Base URL"))
    }

    @Test
    fun missingPermissionsAreAskedAtStartListedAndAskedAgainFromTheDashboard() {
        phone.launch()
        assertEquals("Allow SMS Server to use SEND_SMS, READ_PHONE_STATE, POST_NOTIFICATIONS?", phone.questions.single().text)
        phone.answer(allow = false)
        assertTrue(phone.screen().contains("Permissions needed\nSEND_SMS\nREAD_PHONE_STATE\nPOST_NOTIFICATIONS\n[Grant permissions]"))
        phone.tap("Grant permissions")
        phone.answer(allow = true)
        assertFalse(phone.screen().contains("Permissions needed"))
        assertTrue(phone.screen().contains("SIM 1 · slot 1 · Stand-in Carrier"))
    }
}
