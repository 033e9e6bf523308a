/*
 * Checks that a boot broadcast starts SmsPollingService only when the saved settings allow it. The
 * same Phone boots twice, with different saved settings each time, and the test reads which
 * service the app asked the system to start.
 */
package com.calvemex.app.service

import android.os.Looper
import com.calvemex.app.TestApi
import com.calvemex.app.device.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val phone = Phone()

    /** Boots and returns the service that the app asked the system to start within a second. */
    private fun bootAndSeeStartedService(): String? {
        phone.boot()
        // Twenty rounds of 50 ms give about one second. A null result means nothing was started in
        // that time.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedService removes the intent it returns, so the second boot sees only its
            // own start.
            shadowOf(phone.app).nextStartedService?.let { return it.component?.className }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun bootStartsTheGatewayOnlyWhenStartOnBootIsSaved() {
        val api = TestApi()
        api.useIn(phone.app, api.settings.copy(autoStartOnBoot = false))
        assertEquals(null, bootAndSeeStartedService())
        api.useIn(phone.app, api.settings.copy(autoStartOnBoot = true))
        assertEquals(SmsPollingService::class.java.name, bootAndSeeStartedService())
    }
}
