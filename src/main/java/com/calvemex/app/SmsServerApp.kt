/*
 * Builds the dependency container once at process start and registers the polling service's
 * notification channel.
 */
package com.calvemex.app

import android.app.Application
import com.calvemex.app.service.SmsPollingService

class SmsServerApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        SmsPollingService.ensureNotificationChannel(this)
    }
}
