/*
 * Handles the sent and delivery broadcasts that SmsSender attaches to each SMS part, updating the
 * local log and reporting the new status to the server. onReceive reads the extras and result code
 * synchronously, then uses goAsync and an IO coroutine for repository and network work. A success
 * is reported only when the updated record's status is SENT or DELIVERED and it has a remote id; a
 * failure records an error and reports FAILED whenever a remote id exists. The record is marked
 * API-synced only after the report call succeeds.
 */
package com.calvemex.app.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calvemex.app.SmsServerApp
import com.calvemex.app.data.SmsStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SmsStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != SmsSender.ACTION_SMS_SENT && action != SmsSender.ACTION_SMS_DELIVERED) {
            return
        }
        // A missing id reads as -1; zero or negative ids are dropped.
        val localId = intent.getLongExtra(SmsSender.EXTRA_LOCAL_ID, -1L)
        if (localId <= 0L) {
            return
        }
        // Null when the extra is absent or negative; the slot stored on the log record takes
        // precedence when reporting.
        val simSlot = intent.takeIf { it.hasExtra(SmsSender.EXTRA_SIM_SLOT) }?.getIntExtra(
            SmsSender.EXTRA_SIM_SLOT,
            -1
        )?.takeIf { it >= 0 }
        // -1 means the platform supplied no code, so mapSmsResultError leaves it out.
        val errorCode = intent.getIntExtra("errorCode", -1)
        val resultCode = this.resultCode

        // Returning before goAsync leaves no pending result unfinished.
        val app = context.applicationContext as? SmsServerApp ?: return
        val pendingResult = goAsync()
        // A fresh scope per broadcast; the finally block releases the broadcast even if a
        // repository or network call throws.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val container = app.container
                val logRepo = container.logRepository
                val settings = container.settingsRepository.getCurrentSettings()
                when (action) {
                    SmsSender.ACTION_SMS_SENT -> {
                        if (resultCode == Activity.RESULT_OK) {
                            // The returned record decides whether to report; a status other than
                            // SENT skips the server call.
                            val updated = logRepo.recordPartSent(localId)
                            if (updated?.status == SmsStatus.SENT && updated.remoteId != null) {
                                container.apiClient.reportStatus(
                                    settings = settings,
                                    remoteId = updated.remoteId,
                                    status = SmsStatus.SENT,
                                    simSlot = updated.simSlot ?: simSlot
                                ).onSuccess {
                                    logRepo.markApiSynced(localId)
                                }
                            }
                        } else {
                            // Failed sends get the mapped text, while failed delivery reports
                            // below carry only the result code.
                            val error = SmsSender.mapSmsResultError(resultCode, errorCode)
                            val updated = logRepo.recordFailure(localId, error)
                            updated?.remoteId?.let { remoteId ->
                                container.apiClient.reportStatus(
                                    settings = settings,
                                    remoteId = remoteId,
                                    status = SmsStatus.FAILED,
                                    errorMessage = error,
                                    simSlot = updated.simSlot ?: simSlot
                                ).onSuccess {
                                    logRepo.markApiSynced(localId)
                                }
                            }
                        }
                    }

                    SmsSender.ACTION_SMS_DELIVERED -> {
                        if (resultCode == Activity.RESULT_OK) {
                            // Reported only once the record's status comes back as DELIVERED.
                            val updated = logRepo.recordPartDelivered(localId)
                            if (updated?.status == SmsStatus.DELIVERED && updated.remoteId != null) {
                                container.apiClient.reportStatus(
                                    settings = settings,
                                    remoteId = updated.remoteId,
                                    status = SmsStatus.DELIVERED,
                                    simSlot = updated.simSlot ?: simSlot
                                ).onSuccess {
                                    logRepo.markApiSynced(localId)
                                }
                            }
                        } else {
                            val error = "Delivery report failed (resultCode=$resultCode)"
                            val updated = logRepo.recordFailure(localId, error)
                            if (updated?.remoteId != null) {
                                container.apiClient.reportStatus(
                                    settings = settings,
                                    remoteId = updated.remoteId,
                                    status = SmsStatus.FAILED,
                                    errorMessage = error,
                                    simSlot = updated.simSlot ?: simSlot
                                ).onSuccess {
                                    logRepo.markApiSynced(localId)
                                }
                            }
                        }
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
