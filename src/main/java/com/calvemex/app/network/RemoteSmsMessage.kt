package com.calvemex.app.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A queued message; id is the server's id, stored as the log's remoteId. A null simSlot leaves the
 * SIM to the app's settings.
 */
@Serializable
data class RemoteSmsMessage(
    val id: Long = 0,
    val recipient: String = "",
    val body: String = "",
    @SerialName("sim_slot") val simSlot: Int? = null,
)
