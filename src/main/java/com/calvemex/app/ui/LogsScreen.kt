package com.calvemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvemex.app.data.SmsLog

/** logs come newest first from SmsLogRepository. */
@Composable
fun LogsScreen(
    logs: List<SmsLog>,
    failedCount: Int,
    onResendOne: (SmsLog) -> Unit,
    onDeleteOne: (SmsLog) -> Unit,
    onClearAll: () -> Unit,
) {
    ScreenColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${logs.size} messages, $failedCount failed", Modifier.weight(1f))
            OutlinedButton(onClick = onClearAll) { Text("Clear all") }
        }
        if (logs.isEmpty()) Text("No messages yet")
        logs.forEach { log ->
            Section("${log.recipient} · ${log.status.name}") {
                Text(log.body)
                Text(
                    "Parts: ${log.sentParts} sent, ${log.deliveredParts} delivered of ${log.totalParts}" +
                        " · Attempts: ${log.attempts}" + (log.simSlot?.let { " · SIM slot ${it + 1}" } ?: ""),
                )
                log.errorMessage?.let { ErrorText(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onResendOne(log) }) { Text("Resend") }
                    OutlinedButton(onClick = { onDeleteOne(log) }) { Text("Delete") }
                }
            }
        }
    }
}
