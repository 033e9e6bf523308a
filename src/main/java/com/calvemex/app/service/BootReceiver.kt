/*
 * After the device finishes booting, reads the saved settings on an IO coroutine and starts
 * SmsPollingService only if autoStartOnBoot is set. goAsync keeps the broadcast alive until that
 * read ends.
 */
package com.calvemex.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calvemex.app.SmsServerApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val app = context.applicationContext as? SmsServerApp ?: return
        val pendingResult = goAsync()

        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val settings = app.container.settingsRepository.getCurrentSettings()
                if (settings.autoStartOnBoot) {
                    SmsPollingService.start(app)
                }
            } finally {
                // finish runs in finally, so the pending broadcast is released even if reading
                // settings throws.
                pendingResult.finish()
            }
        }
    }
}
