/*
 * Bridges the UI to the SMS gateway. Repository and service state, the SIM list, connection-test
 * results and OTA update progress are exposed as StateFlows, and short status texts go out through
 * a buffered SharedFlow. User actions are forwarded to the polling service, repositories, SMS
 * sender, API client and OTA updater held in the app container. Each send or retry follows the
 * same order: resolve a SIM, write the log row, send, and record any failure. Construction lists
 * the SIMs at once and starts a silent update check.
 */
package com.calvemex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calvemex.app.BuildConfig
import com.calvemex.app.SmsServerApp
import com.calvemex.app.data.AppSettings
import com.calvemex.app.data.LogStats
import com.calvemex.app.data.SmsLog
import com.calvemex.app.data.SmsStatus
import com.calvemex.app.network.AppVersionResponse
import com.calvemex.app.service.ServiceUiState
import com.calvemex.app.service.SmsPollingService
import com.calvemex.app.sms.SimInfo
import com.calvemex.app.sms.SimManager
import com.calvemex.app.update.InstallResult
import com.calvemex.app.update.OtaUpdater
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the running Application is not SmsServerApp, so every
     * member depends on that type being registered.
     */
    private val app = application as SmsServerApp
    private val container = app.container

    /**
     * WhileSubscribed(5_000) keeps the repository collection alive for five seconds after the last
     * collector leaves, so a quick re-subscription reuses it; before the first emission,
     * collectors see a default AppSettings().
     */
    val settings: StateFlow<AppSettings> = container.settingsRepository.settingsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())

    val logs: StateFlow<List<SmsLog>> = container.logRepository.logs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val stats: StateFlow<LogStats> = container.logRepository.stats
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LogStats())

    /**
     * Read straight from the service's companion, so this state is not owned by or scoped to this
     * view model.
     */
    val serviceState: StateFlow<ServiceUiState> = SmsPollingService.serviceState

    private val _sims = MutableStateFlow<List<SimInfo>>(emptyList())
    val sims: StateFlow<List<SimInfo>> = _sims.asStateFlow()

    private val _connectionTestState = MutableStateFlow<ConnectionTestState>(ConnectionTestState.Idle)
    val connectionTestState: StateFlow<ConnectionTestState> = _connectionTestState.asStateFlow()

    private val _otaState = MutableStateFlow<OtaUiState>(OtaUiState.Idle)
    val otaState: StateFlow<OtaUiState> = _otaState.asStateFlow()

    /**
     * With replay 0 and room for 8 extra values, tryEmit never suspends: a message is dropped when
     * no one is collecting, and tryEmit returns false once 8 messages are waiting on a slow
     * collector.
     */
    private val _snackbarMessages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbarMessages: SharedFlow<String> = _snackbarMessages.asSharedFlow()

    /**
     * refreshSims runs before checkForUpdates, and the update check is silent, so startup can only
     * ever move otaState to UpdateAvailable.
     */
    init {
        refreshSims()
        checkForUpdates(silent = true)
    }

    fun refreshSims() {
        _sims.value = SimManager.getActiveSims(app)
    }

    fun startService() {
        SmsPollingService.start(app)
        _snackbarMessages.tryEmit("SMS Gateway service started")
    }

    fun stopService() {
        SmsPollingService.stop(app)
        _snackbarMessages.tryEmit("SMS Gateway service stopped")
    }

    fun toggleService() {
        // The choice rests on the snapshot of serviceState at the moment of the call, so two quick
        // taps can both see the same value.
        if (serviceState.value.isRunning) stopService() else startService()
    }

    /**
     * The restart message is emitted as soon as both calls return and does not wait for the
     * service to report that it is running again.
     */
    fun restartService() {
        SmsPollingService.stop(app)
        SmsPollingService.start(app)
        _snackbarMessages.tryEmit("SMS Gateway service restarted")
    }

    fun pollNow() {
        SmsPollingService.pollNow(app)
        _snackbarMessages.tryEmit("Triggered immediate API poll")
    }

    fun saveSettings(updated: AppSettings) {
        viewModelScope.launch {
            container.settingsRepository.saveSettings(updated)
            // This is emitted only after saveSettings returns; if it throws, the coroutine ends
            // and no message appears.
            _snackbarMessages.tryEmit("Settings saved")
        }
    }

    fun testConnection(baseUrl: String, apiKey: String) {
        viewModelScope.launch {
            // Testing is set before the health call, so the UI can show progress until fold maps
            // the Result to Success or Error.
            _connectionTestState.value = ConnectionTestState.Testing
            val result = container.apiClient.checkHealth(baseUrl, apiKey)
            _connectionTestState.value = result.fold(
                onSuccess = { ConnectionTestState.Success(it) },
                onFailure = { ConnectionTestState.Error(it.message ?: "Connection failed") },
            )
        }
    }

    fun resetConnectionTestState() {
        _connectionTestState.value = ConnectionTestState.Idle
    }

    fun retryLog(log: SmsLog) {
        viewModelScope.launch {
            val currentSettings = container.settingsRepository.getCurrentSettings().normalized()
            // The pair from resolveSubscriptionId is used as (subscription id, SIM slot), starting
            // from the log's original slot and the configured subscription.
            val subscription = SimManager.resolveSubscriptionId(app, log.simSlot, currentSettings.selectedSubscriptionId)
            // The row is re-prepared with the newly resolved SIM and a part count for that
            // subscription before sending, so callbacks from sendSms update accurate data.
            container.logRepository.prepareRetry(log.localId, subscription.second, subscription.first, container.smsSender.countParts(log.body, subscription.first))
            val sendResult = container.smsSender.sendSms(
                localId = log.localId,
                remoteId = log.remoteId,
                recipient = log.recipient,
                body = log.body,
                subscriptionId = subscription.first,
                simSlot = subscription.second,
                requestDeliveryReport = currentSettings.requestDeliveryReport,
            )
            if (sendResult.isFailure) {
                val error = sendResult.exceptionOrNull()?.message ?: "Retry send failed"
                container.logRepository.recordFailure(log.localId, error)
                // Messages that came from the server get their failure reported back
                log.remoteId?.let {
                    val report = container.apiClient.reportStatus(currentSettings, it, SmsStatus.FAILED, error, subscription.second)
                    // The row is marked synced only when the FAILED report reached the server, so
                    // unsynced rows keep that mark.
                    if (report.isSuccess) container.logRepository.markApiSynced(log.localId)
                }
                _snackbarMessages.tryEmit("Retry failed: $error")
            } else {
                // Success here only means sendSms returned without error, so the text says
                // "Retrying" rather than claiming delivery.
                _snackbarMessages.tryEmit("Retrying SMS to ${log.recipient}")
            }
        }
    }

    fun retryAllFailed() {
        viewModelScope.launch {
            val failedLogs = container.logRepository.getFailedLogs()
            if (failedLogs.isEmpty()) {
                _snackbarMessages.tryEmit("No failed messages to retry")
                return@launch
            }
            // Settings are read once, so changes saved while the loop runs do not affect this
            // batch.
            val currentSettings = container.settingsRepository.getCurrentSettings().normalized()
            // Logs are sent one after another inside a single coroutine; a failure is recorded on
            // that row and the loop carries on.
            failedLogs.forEachIndexed { index, log ->
                val subscription = SimManager.resolveSubscriptionId(app, log.simSlot, currentSettings.selectedSubscriptionId)
                container.logRepository.prepareRetry(log.localId, subscription.second, subscription.first, container.smsSender.countParts(log.body, subscription.first))
                val result = container.smsSender.sendSms(
                    localId = log.localId,
                    remoteId = log.remoteId,
                    recipient = log.recipient,
                    body = log.body,
                    subscriptionId = subscription.first,
                    simSlot = subscription.second,
                    requestDeliveryReport = currentSettings.requestDeliveryReport,
                )
                if (result.isFailure) {
                    container.logRepository.recordFailure(log.localId, result.exceptionOrNull()?.message ?: "Retry failed")
                }
                // The pause comes only between sends: with 3 logs and 2000 ms there are two
                // pauses, 4000 ms in all, and a value of zero or less means no pause.
                if (index < failedLogs.lastIndex && currentSettings.delayBetweenSmsMs > 0) {
                    delay(currentSettings.delayBetweenSmsMs)
                }
            }
            // The count covers every log attempted, including those that failed again.
            _snackbarMessages.tryEmit("Re-dispatched ${failedLogs.size} failed SMS")
        }
    }

    fun sendLocalTestSms(recipient: String, body: String) {
        viewModelScope.launch {
            val cleanRecipient = recipient.trim()
            val cleanBody = body.trim()
            // Blank input is rejected after trimming, so "  " counts as empty.
            if (cleanRecipient.isEmpty() || cleanBody.isEmpty()) {
                _snackbarMessages.tryEmit("Enter both recipient and message")
                return@launch
            }
            val currentSettings = container.settingsRepository.getCurrentSettings().normalized()
            // A null slot leaves the choice of SIM to the configured subscription.
            val subscription = SimManager.resolveSubscriptionId(app, null, currentSettings.selectedSubscriptionId)
            // The row is inserted before sending so that sendSms and recordFailure have a localId
            // to update; it starts at attempts = 1 and has no remoteId.
            val localId = container.logRepository.insertOutgoing(
                remoteId = null,
                recipient = cleanRecipient,
                body = cleanBody,
                simSlot = subscription.second,
                subscriptionId = subscription.first,
                totalParts = container.smsSender.countParts(cleanBody, subscription.first),
                attempts = 1,
            )
            val sendResult = container.smsSender.sendSms(
                localId = localId,
                remoteId = null,
                recipient = cleanRecipient,
                body = cleanBody,
                subscriptionId = subscription.first,
                simSlot = subscription.second,
                requestDeliveryReport = currentSettings.requestDeliveryReport,
            )
            if (sendResult.isFailure) {
                val error = sendResult.exceptionOrNull()?.message ?: "Send failed"
                container.logRepository.recordFailure(localId, error)
                _snackbarMessages.tryEmit("Test SMS failed: $error")
            } else {
                _snackbarMessages.tryEmit("Test SMS queued to $cleanRecipient")
            }
        }
    }

    fun deleteLog(log: SmsLog) {
        // Unlike the send paths this runs on the caller's thread, outside any coroutine.
        container.logRepository.deleteLog(log.localId)
        _snackbarMessages.tryEmit("Log deleted")
    }

    fun clearLogs() {
        container.logRepository.clearAll()
        _snackbarMessages.tryEmit("Local logs cleared")
    }

    /**
     * When silent, Checking, UpToDate and Error are never set, so a background check either shows
     * UpdateAvailable or leaves otaState as it was.
     */
    fun checkForUpdates(silent: Boolean = false) {
        viewModelScope.launch {
            if (!silent) _otaState.value = OtaUiState.Checking
            val currentSettings = container.settingsRepository.getCurrentSettings().normalized()
            // A blank base URL ends the check before any network call.
            if (currentSettings.baseUrl.isBlank()) {
                if (!silent) _otaState.value = OtaUiState.Error("Set API Base URL first.")
                return@launch
            }
            container.apiClient.checkAppVersion(currentSettings.baseUrl).fold(
                onSuccess = { release ->
                    val available = OtaUpdater.isUpdateAvailable(BuildConfig.VERSION_CODE, release)
                    if (available) {
                        _otaState.value = OtaUiState.UpdateAvailable(release)
                    } else if (!silent) {
                        _otaState.value = OtaUiState.UpToDate
                    }
                },
                onFailure = { error ->
                    if (!silent) _otaState.value = OtaUiState.Error(error.message ?: "Update check failed")
                }
            )
        }
    }

    fun downloadAndInstallUpdate(release: AppVersionResponse) {
        viewModelScope.launch {
            // Progress starts at 0, then the callback replaces the state with each reported
            // percentage.
            _otaState.value = OtaUiState.Downloading(release, 0)
            OtaUpdater.downloadApk(app, release.downloadUrl, release.sha256) { pct ->
                _otaState.value = OtaUiState.Downloading(release, pct)
            }.fold(
                onSuccess = { apk ->
                    _otaState.value = OtaUiState.ReadyToInstall(release, apk)
                    handleInstallResult(OtaUpdater.installApk(app, apk))
                },
                onFailure = { error ->
                    val msg = error.message ?: "APK download failed"
                    _otaState.value = OtaUiState.Error(msg)
                    _snackbarMessages.tryEmit(msg)
                }
            )
        }
    }

    fun installDownloadedApk() {
        // Does nothing unless a downloaded APK is waiting in ReadyToInstall.
        val ready = _otaState.value as? OtaUiState.ReadyToInstall ?: return
        handleInstallResult(OtaUpdater.installApk(app, ready.apkFile))
    }

    private fun handleInstallResult(result: InstallResult) {
        when (result) {
            // A launched installer needs no message, and the OTA state stays ReadyToInstall.
            InstallResult.Launched -> Unit
            InstallResult.NeedsUnknownSourcesPermission -> _snackbarMessages.tryEmit("Allow 'Install unknown apps' for SMS Server, then tap Install Update again.")
            is InstallResult.Error -> _snackbarMessages.tryEmit(result.message)
        }
    }
}
