package com.calvemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvemex.app.data.AppSettings
import com.calvemex.app.data.LogStats
import com.calvemex.app.service.ServiceUiState
import com.calvemex.app.sms.SimInfo
import java.text.DateFormat
import java.util.Date

@Composable
fun DashboardScreen(
    settings: AppSettings,
    stats: LogStats,
    sims: List<SimInfo>,
    serviceState: ServiceUiState,
    otaState: OtaUiState,
    missingPermissions: List<String>,
    onRequestPermissions: () -> Unit,
    onToggleServer: () -> Unit,
    onRefreshSims: () -> Unit,
    onRestartServer: () -> Unit,
    onStopAllSending: () -> Unit,
    onResendPending: () -> Unit,
    onInstallUpdate: () -> Unit,
    onPollNow: () -> Unit,
    onSendTestSms: (recipient: String, body: String) -> Unit,
) {
    ScreenColumn {
        if (missingPermissions.isNotEmpty()) {
            Section("Permissions needed") {
                missingPermissions.forEach { Text(it.substringAfterLast('.')) }
                Button(onClick = onRequestPermissions) { Text("Grant permissions") }
            }
        }
        if (otaState is OtaUiState.ReadyToInstall) {
            Section("Update ready") {
                Text("Version ${otaState.release.versionName} is downloaded")
                Button(onClick = onInstallUpdate) { Text("Install") }
            }
        }
        Section("Gateway") {
            Text(if (serviceState.isRunning) "Running" else "Stopped")
            if (serviceState.isPolling) Text("Polling…")
            Text("Server: ${settings.baseUrl} (device ${settings.deviceId})")
            val lastPoll = serviceState.lastPollAt?.let { DateFormat.getDateTimeInstance().format(Date(it)) }
            Text("Last poll: ${lastPoll ?: "never"}")
            Text(serviceState.lastMessage)
            serviceState.lastError?.let {
                ErrorText(it)
                Text("Consecutive errors: ${serviceState.consecutiveErrors}")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onToggleServer) { Text(if (serviceState.isRunning) "Stop" else "Start") }
                OutlinedButton(onClick = onRestartServer) { Text("Restart") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onPollNow) { Text("Poll now") }
                OutlinedButton(onClick = onStopAllSending) { Text("Stop all sending") }
            }
        }
        Section("Messages") {
            Text("Sending ${stats.sending} · Sent ${stats.sent} · Delivered ${stats.delivered} · Failed ${stats.failed}")
            OutlinedButton(onClick = onResendPending) { Text("Resend failed") }
        }
        Section("SIMs") {
            if (sims.isEmpty()) Text("No active SIM")
            sims.forEach { sim ->
                Text("${sim.displayName} · slot ${sim.simSlotIndex + 1} · ${sim.carrierName}" + (sim.number?.let { " · $it" } ?: ""))
            }
            OutlinedButton(onClick = onRefreshSims) { Text("Refresh SIMs") }
        }
        Section("Test SMS") {
            var recipient by rememberSaveable { mutableStateOf("") }
            var body by rememberSaveable { mutableStateOf("") }
            OutlinedTextField(recipient, { recipient = it }, Modifier.fillMaxWidth(), label = { Text("Recipient") })
            OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text("Message") })
            Button(onClick = { onSendTestSms(recipient, body) }) { Text("Send") }
        }
    }
}
