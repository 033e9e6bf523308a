package com.calvemex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.calvemex.app.AppContainer
import com.calvemex.app.R
import com.calvemex.app.SmsServerApp
import com.calvemex.app.data.AppSettings
import com.calvemex.app.data.SmsStatus
import com.calvemex.app.network.RemoteSmsMessage
import com.calvemex.app.sms.SimManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The gateway: a foreground service that polls the web API for queued messages, sends them on the
 * phone's SIM and reports back the statuses that the server has not accepted yet. The radio's
 * sent and delivered results come back through SmsStatusReceiver.
 */
class SmsPollingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null
    private val wakeUp = Channel<Unit>(Channel.CONFLATED)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (loopJob == null) {
            _serviceState.update { it.copy(isRunning = true, lastMessage = "Service started") }
            loopJob = scope.launch { runLoop((application as SmsServerApp).container) }
        } else if (intent?.action == ACTION_POLL_NOW) {
            wakeUp.trySend(Unit)
        }
        startForeground(NOTIFICATION_ID, buildNotification(this, serviceState.value.lastMessage))
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancels any poll or send under way.
        scope.cancel()
        _serviceState.value = ServiceUiState()
        super.onDestroy()
    }

    private suspend fun runLoop(container: AppContainer) {
        while (true) {
            val settings = container.settingsRepository.getCurrentSettings().normalized()
            poll(container, settings)
            // Sleeps one polling interval, or less when pollNow wakes it.
            withTimeoutOrNull(settings.pollingIntervalSeconds * 1000L) { wakeUp.receive() }
        }
    }

    private suspend fun poll(container: AppContainer, settings: AppSettings) {
        setState { it.copy(isPolling = true) }
        val logRepository = container.logRepository
        // Statuses that the server missed, e.g. while it was down, are reported again.
        for (log in logRepository.getUnsyncedCallbacks()) {
            val remoteId = log.remoteId ?: continue
            container.apiClient.reportStatus(settings, remoteId, log.status, log.errorMessage, log.simSlot)
                .onSuccess { logRepository.markApiSynced(log.localId) }
        }
        container.apiClient.fetchPending(settings).fold(
            onSuccess = { messages ->
                messages.forEachIndexed { index, message ->
                    if (index > 0 && settings.delayBetweenSmsMs > 0) delay(settings.delayBetweenSmsMs)
                    send(container, settings, message)
                }
                setState {
                    it.copy(
                        isPolling = false,
                        lastPollAt = System.currentTimeMillis(),
                        lastMessage = if (messages.isEmpty()) "No pending messages" else "Dispatched ${messages.size} SMS",
                        lastError = null,
                        consecutiveErrors = 0,
                    )
                }
            },
            onFailure = { error ->
                setState {
                    it.copy(
                        isPolling = false,
                        lastPollAt = System.currentTimeMillis(),
                        lastMessage = "Poll failed",
                        lastError = error.message ?: "Poll failed",
                        consecutiveErrors = it.consecutiveErrors + 1,
                    )
                }
            },
        )
    }

    private suspend fun send(container: AppContainer, settings: AppSettings, message: RemoteSmsMessage) {
        val (subscriptionId, simSlot) = SimManager.resolveSubscriptionId(this, message.simSlot, settings.selectedSubscriptionId)
        val localId = container.logRepository.insertOutgoing(
            remoteId = message.id,
            recipient = message.recipient,
            body = message.body,
            simSlot = simSlot,
            subscriptionId = subscriptionId,
            totalParts = container.smsSender.countParts(message.body, subscriptionId),
            attempts = 1,
        )
        container.smsSender.sendSms(
            localId = localId,
            remoteId = message.id,
            recipient = message.recipient,
            body = message.body,
            subscriptionId = subscriptionId,
            simSlot = simSlot,
            requestDeliveryReport = settings.requestDeliveryReport,
        ).onFailure { e ->
            val error = e.message ?: "Send failed"
            container.logRepository.recordFailure(localId, error)
            container.apiClient.reportStatus(settings, message.id, SmsStatus.FAILED, error, simSlot)
                .onSuccess { container.logRepository.markApiSynced(localId) }
        }
    }

    /** Updates the state and the ongoing notification, which shows the state's message. */
    private fun setState(transform: (ServiceUiState) -> ServiceUiState) {
        // A poll that stop() cancelled leaves the stopped state alone.
        if (!scope.isActive) return
        _serviceState.update(transform)
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(this, serviceState.value.lastMessage))
    }

    companion object {
        private const val CHANNEL_ID = "sms_gateway"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_POLL_NOW = "com.calvemex.app.POLL_NOW"

        private val _serviceState = MutableStateFlow(ServiceUiState())
        val serviceState: StateFlow<ServiceUiState> = _serviceState.asStateFlow()

        fun ensureNotificationChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = context.getString(R.string.notification_channel_description) }
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        private fun buildNotification(context: Context, text: String): Notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, SmsPollingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SmsPollingService::class.java))
        }

        /** Wakes a running service to poll at once; does nothing while it is stopped. */
        fun pollNow(context: Context) {
            if (serviceState.value.isRunning) {
                context.startService(Intent(context, SmsPollingService::class.java).setAction(ACTION_POLL_NOW))
            }
        }
    }
}
