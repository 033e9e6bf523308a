package com.calvemex.app.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so an id and status alone form a request.
 */
@Serializable
data class StatusUpdateRequest(
    val id: Long,
    val status: String,
    @SerialName("error_message") val errorMessage: String? = null,
    @SerialName("sim_slot") val simSlot: Int? = null,
    @SerialName("device_id") val deviceId: String? = null
)
