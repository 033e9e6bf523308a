package com.calvemex.app.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode; ok stays false unless sent.
 */
@Serializable
data class StatusUpdateResponse(
    val ok: Boolean = false,
    val id: Long? = null,
    val status: String? = null,
    val error: String? = null
)
