package com.calvemex.app.ui

import android.telephony.SubscriptionManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calvemex.app.BuildConfig
import com.calvemex.app.data.AppSettings
import com.calvemex.app.network.AppVersionResponse
import com.calvemex.app.sms.SimInfo

@Composable
fun SettingsScreen(
    settings: AppSettings,
    sims: List<SimInfo>,
    connectionTestState: ConnectionTestState,
    otaState: OtaUiState,
    onSaveSettings: (AppSettings) -> Unit,
    onTestConnection: (baseUrl: String, apiKey: String) -> Unit,
    onResetTestState: () -> Unit,
    onCheckUpdates: () -> Unit,
    onDownloadUpdate: (AppVersionResponse) -> Unit,
    onInstallUpdate: () -> Unit,
) {
    // Keyed by settings, so the fields show the stored values once they are loaded or saved.
    var baseUrl by remember(settings) { mutableStateOf(settings.baseUrl) }
    var apiKey by remember(settings) { mutableStateOf(settings.apiKey) }
    var deviceId by remember(settings) { mutableStateOf(settings.deviceId) }
    var pollingInterval by remember(settings) { mutableStateOf(settings.pollingIntervalSeconds.toString()) }
    var delayBetweenSms by remember(settings) { mutableStateOf(settings.delayBetweenSmsMs.toString()) }
    var batchSize by remember(settings) { mutableStateOf(settings.batchSize.toString()) }
    var subscriptionId by remember(settings) { mutableStateOf(settings.selectedSubscriptionId) }
    var deliveryReport by remember(settings) { mutableStateOf(settings.requestDeliveryReport) }
    var autoStart by remember(settings) { mutableStateOf(settings.autoStartOnBoot) }

    ScreenColumn {
        Section("Web API") {
            SettingField("Base URL", baseUrl) { baseUrl = it }
            SettingField("API key", apiKey) { apiKey = it }
            SettingField("Device ID", deviceId) { deviceId = it }
            SettingField("Polling interval (s)", pollingInterval, numeric = true) { pollingInterval = it }
            SettingField("Delay between SMS (ms)", delayBetweenSms, numeric = true) { delayBetweenSms = it }
            SettingField("Batch size", batchSize, numeric = true) { batchSize = it }
        }
        Section("SIM") {
            val choices = listOf(SubscriptionManager.INVALID_SUBSCRIPTION_ID to "Default SIM") + sims.map { it.subscriptionId to "${it.displayName} (slot ${it.simSlotIndex + 1})" }
            choices.forEach { (id, label) ->
                Row(
                    Modifier.fillMaxWidth().selectable(subscriptionId == id, role = Role.RadioButton) { subscriptionId = id },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = subscriptionId == id, onClick = null)
                    Text(label)
                }
            }
        }
        Section("Options") {
            SwitchRow("Delivery reports", deliveryReport) { deliveryReport = it }
            SwitchRow("Start on boot", autoStart) { autoStart = it }
        }
        Button(
            onClick = {
                // A number that doesn't parse keeps its old value; saveSettings normalizes the rest.
                onSaveSettings(
                    settings.copy(
                        baseUrl = baseUrl,
                        apiKey = apiKey,
                        deviceId = deviceId,
                        pollingIntervalSeconds = pollingInterval.trim().toIntOrNull() ?: settings.pollingIntervalSeconds,
                        delayBetweenSmsMs = delayBetweenSms.trim().toLongOrNull() ?: settings.delayBetweenSmsMs,
                        batchSize = batchSize.trim().toIntOrNull() ?: settings.batchSize,
                        selectedSubscriptionId = subscriptionId,
                        requestDeliveryReport = deliveryReport,
                        autoStartOnBoot = autoStart,
                    ),
                )
            },
        ) { Text("Save") }
        Section("Connection") {
            when (connectionTestState) {
                ConnectionTestState.Idle -> Unit
                ConnectionTestState.Testing -> Text("Testing…")
                is ConnectionTestState.Success -> {
                    val health = connectionTestState.health
                    val counts = health.counts
                    Text("Connected: ${health.service}")
                    Text("Server time: ${health.serverTime}")
                    Text(
                        "Pending ${counts.pending} · Sending ${counts.sending} · Sent ${counts.sent}" +
                            " · Delivered ${counts.delivered} · Failed ${counts.failed}",
                    )
                }
                is ConnectionTestState.Error -> ErrorText(connectionTestState.message)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onTestConnection(baseUrl, apiKey) }) { Text("Test connection") }
                if (connectionTestState != ConnectionTestState.Idle) {
                    OutlinedButton(onClick = onResetTestState) { Text("Clear result") }
                }
            }
        }
        Section("App update") {
            Text("Installed: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            when (otaState) {
                OtaUiState.Idle -> Unit
                OtaUiState.Checking -> Text("Checking for updates…")
                OtaUiState.UpToDate -> Text("The app is up to date")
                is OtaUiState.UpdateAvailable -> {
                    Text("Version ${otaState.release.versionName} (${otaState.release.versionCode}) is available")
                    Button(onClick = { onDownloadUpdate(otaState.release) }) { Text("Download") }
                }
                is OtaUiState.Downloading -> Text("Downloading ${otaState.release.versionName}: ${otaState.percent}%")
                is OtaUiState.ReadyToInstall -> {
                    Text("Version ${otaState.release.versionName} is downloaded")
                    Button(onClick = onInstallUpdate) { Text("Install") }
                }
                is OtaUiState.Error -> ErrorText(otaState.message)
            }
            OutlinedButton(onClick = onCheckUpdates) { Text("Check for updates") }
        }
    }
}

@Composable
private fun SettingField(label: String, value: String, numeric: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
