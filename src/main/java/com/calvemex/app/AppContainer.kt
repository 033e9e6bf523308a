/*
 * Creates one settings repository, one log repository, one API client and one SMS sender when
 * constructed, and exposes each as a property.
 */
package com.calvemex.app

import android.app.Application
import com.calvemex.app.data.SettingsRepository
import com.calvemex.app.data.SmsLogRepository
import com.calvemex.app.network.SmsApiClient
import com.calvemex.app.sms.SmsSender

class AppContainer(application: Application) {
    val settingsRepository = SettingsRepository(application)
    val logRepository = SmsLogRepository(application)
    val apiClient = SmsApiClient()
    val smsSender = SmsSender(application)
}
