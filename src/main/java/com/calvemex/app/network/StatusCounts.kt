package com.calvemex.app.network

import kotlinx.serialization.Serializable

/**
 * The server's message counts by status, one per SmsStatus apiValue; absent keys read as 0.
 */
@Serializable
data class StatusCounts(
    val pending: Int = 0,
    val sending: Int = 0,
    val sent: Int = 0,
    val delivered: Int = 0,
    val failed: Int = 0,
)
