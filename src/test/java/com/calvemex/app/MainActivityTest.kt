package com.calvemex.app

import com.calvemex.app.device.Phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensWithTopBarAndThreeTabs() {
        val phone = Phone().launch()
        val screen = phone.screen()
        listOf("SMS Server", "(x) Dashboard", "( ) Logs", "( ) Settings").forEach { assertTrue(screen, screen.contains(it)) }
        phone.tap("Logs")
        assertTrue(phone.screen().contains("No messages yet"))
        phone.tap("Settings")
        assertTrue(phone.screen().contains("Base URL"))
    }
}
