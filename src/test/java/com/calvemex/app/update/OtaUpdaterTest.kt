/*
 * Checks OtaUpdater's rule for when a release counts as an update, and its download path. The
 * download path covers checksum checking, progress callbacks, cleanup of a bad file and HTTP
 * failure, using a tiny APK served by TestApi.
 */
package com.calvemex.app.update

import com.calvemex.app.TestApi
import com.calvemex.app.device.Phone
import com.calvemex.app.network.AppVersionResponse
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtaUpdaterTest {
    @Test
    fun anUpdateNeedsAnOkReleaseWithAUrlAndAHigherVersion() {
        val release = AppVersionResponse(ok = true, versionCode = 3, downloadUrl = "http://x/a.apk")
        // Version 3 against an installed 2 is an update. Equal versions, ok=false or a blank URL
        // are not.
        assertEquals(true, OtaUpdater.isUpdateAvailable(2, release))
        assertEquals(false, OtaUpdater.isUpdateAvailable(3, release))
        assertEquals(false, OtaUpdater.isUpdateAvailable(2, release.copy(ok = false)))
        assertEquals(false, OtaUpdater.isUpdateAvailable(2, release.copy(downloadUrl = " ")))
    }

    @Test
    fun aWrongChecksumDeletesTheDownloadAndAnHttpErrorFails() = runBlocking {
        val app = Phone().app
        val api = TestApi().apply { apk = byteArrayOf(1, 2, 3) }
        val url = api.server.url("/update.apk").toString()
        val progress = mutableListOf<Int>()
        // A three-byte APK and a hash that cannot match it.
        val wrong = OtaUpdater.downloadApk(app, url, "00ff") { progress += it }
        assertEquals(true, wrong.exceptionOrNull()?.message?.startsWith("SHA-256 mismatch: expected 00ff, got 039058c6f2c0cb49"))
        // Progress starts at 0 and reports 100 twice for this tiny download.
        assertEquals(listOf(0, 100, 100), progress)
        // A file that fails the checksum is deleted from the cache.
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())

        api.down = true
        // With a null hash there is nothing to compare, and the 503 fails first with its HTTP
        // code.
        assertEquals("Download failed: HTTP 503", OtaUpdater.downloadApk(app, url, null) {}.exceptionOrNull()?.message)
        // The server is shut down here, since this class has no @After.
        api.server.shutdown()
    }
}
