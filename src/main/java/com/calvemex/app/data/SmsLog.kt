/*
 * Holds one outgoing SMS with its status, multipart sent and delivered counts, attempt count and
 * whether it has been synced to the API.
 */
package com.calvemex.app.data

data class SmsLog(
    val localId: Long,
    val remoteId: Long?,
    val recipient: String,
    val body: String,
    val status: SmsStatus,
    val simSlot: Int?,
    val subscriptionId: Int?,
    val totalParts: Int,
    val sentParts: Int,
    val deliveredParts: Int,
    val attempts: Int,
    val errorMessage: String?,
    val apiSynced: Boolean,
    val createdAt: Long,
    val updatedAt: Long
)
