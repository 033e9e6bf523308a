/*
 * Models a pending-messages reply; absent keys decode to false, an empty list or null.
 */
package com.calvemex.app.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingMessagesResponse(
    val ok: Boolean = false,
    val messages: List<RemoteSmsMessage> = emptyList(),
    val error: String? = null,
)
