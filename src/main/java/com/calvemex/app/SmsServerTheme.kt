package com.calvemex.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun SmsServerTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
