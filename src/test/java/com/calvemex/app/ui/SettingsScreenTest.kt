/*
 * Exercises the settings screen. It checks how saved input is normalized and restored in a fresh
 * Phone, how the connection test reports the server's counts or its error, and the update flow.
 * That flow runs from the version check and download, through the unknown-sources permission
 * screen, to handing the APK to the system installer.
 */
package com.calvemex.app.ui

import com.calvemex.app.TestApi
import com.calvemex.app.data.AppSettings
import com.calvemex.app.device.Phone
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val api = TestApi()
    private val events = mutableListOf<String>()
    /**
     * Phone reports system events through this callback. The update test reads the installer
     * hand-off from the last event.
     */
    private val phone = Phone { events += it }.apply { grant(*Phone.RUNTIME_PERMISSIONS) }

    @After
    fun shutDown() = api.server.shutdown()

    private fun assertShows(vararg texts: String) = phone.screen().let { screen -> texts.forEach { assertTrue(screen, screen.contains(it)) } }

    @Test
    fun savedSettingsAreNormalizedAndComeBackAfterARestart() {
        val base = api.server.url("/sms/").toString()
        api.useIn(phone.app, AppSettings(baseUrl = base))
        phone.launch().tap("Settings")
        // This input is messy on purpose: spaces around the URL, a blank Device ID, an interval
        // that is too small and a non-numeric batch size. Saving must normalize each of them.
        phone.type("Base URL", " $base ")
        phone.type("Device ID", "  ")
        phone.type("Polling interval (s)", "1")
        phone.type("Batch size", "many")
        phone.tap("SIM 1 (slot 1)")
        phone.tap("Start on boot")
        phone.tap("Delivery reports")
        phone.tap("Save")
        assertShows("Settings saved")

        // Worked values: the URL loses its trailing slash, and an interval of 1 is saved as 3.
        // "many" leaves the batch size at its default, the blank device ID falls back to the
        // default, and choosing SIM 1 stores subscription id 1.
        val expected = AppSettings(baseUrl = base.trimEnd('/'), pollingIntervalSeconds = 3, selectedSubscriptionId = 1, requestDeliveryReport = false, autoStartOnBoot = true)
        assertEquals(expected, runBlocking { phone.app.container.settingsRepository.getCurrentSettings() })
        // A new Phone relaunches MainActivity, so the form must be filled from the saved values.
        Phone().launch().apply { tap("Settings") }.screen().let { screen ->
            listOf("Base URL: \"${base.trimEnd('/')}\"", "Device ID: \"android-sms-server\"", "Polling interval (s): \"3\"", "Batch size: \"5\"",
                "(x) SIM 1 (slot 1)", "[off] Delivery reports", "[on] Start on boot").forEach { assertTrue(screen, screen.contains(it)) }
        }
    }

    @Test
    fun testConnectionShowsTheServersCountsOrItsError() {
        api.useIn(phone.app)
        api.queue(1, "+1")
        phone.launch().tap("Settings")
        phone.tap("Test connection")
        // Pending 1 comes from the queued message. The other figures are whatever TestApi reports.
        assertShows("Connected: Test API", "Server time: 12:00", "Pending 1 · Sending 0 · Sent 0 · Delivered 0 · Failed 4")
        phone.tap("Clear result")
        // Clear result removes the whole result card.
        assertFalse(phone.screen().contains("Connected"))
        phone.type("API key", "wrong")
        phone.tap("Test connection")
        // The server's rejection text is shown exactly as given.
        assertShows("Error: Invalid API key")
    }

    @Test
    fun anUpdateIsFoundDownloadedAndHandedToTheInstallerOnceInstallsAreAllowed() {
        api.apk = ByteArray(100_000) { it.toByte() }
        // The digest is written in upper-case hex, while the mismatch message in OtaUpdaterTest
        // shows lower case, so this run also covers a difference in case.
        val sha = MessageDigest.getInstance("SHA-256").digest(api.apk).joinToString("") { "%02X".format(it) }
        api.release = """"version_code":3,"version_name":"1.2.0","download_url":"URL","sha256":"$sha""""
        api.useIn(phone.app)
        phone.launch().tap("Settings")
        phone.tap("Check for updates")
        assertShows("Version 1.2.0 (3) is available")
        phone.tap("Download")
        phone.settle(1.0)
        // Installs from unknown sources are not yet allowed, so downloading opens that system
        // screen exactly once.
        assertEquals(listOf("System screen \"Install unknown apps\" for package:com.calvemex.app: allow this source?"), phone.questions.map { it.text })
        phone.answer(allow = true)
        phone.tap("Install")
        // Install hands the APK to the system as a FileProvider content URI, with read access
        // granted.
        assertTrue(events.last(), events.last().startsWith("system installer: got content://com.calvemex.app.fileprovider/updates/update.apk"))
        assertTrue(events.last().endsWith("read permission granted)"))
    }
}
