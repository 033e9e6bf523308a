/*
 * Immutable snapshot of the polling service's status, starting as stopped with no errors.
 */
package com.calvemex.app.service

data class ServiceUiState(
    val isRunning: Boolean = false,
    val isPolling: Boolean = false,
    val lastPollAt: Long? = null,
    val lastMessage: String = "Service stopped",
    val lastError: String? = null,
    val consecutiveErrors: Int = 0
)
