/*
 * Models a health-check reply; the JSON key server_time maps to serverTime.
 */
package com.calvemex.app.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class HealthResponse(
    val ok: Boolean = false,
    val service: String = "",
    @SerialName("server_time") val serverTime: String = "",
    val counts: StatusCounts = StatusCounts(),
    val error: String? = null,
)
