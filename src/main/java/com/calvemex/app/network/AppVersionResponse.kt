package com.calvemex.app.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The newest release the server offers; sha256 is blank when the server gives no checksum.
 */
@Serializable
data class AppVersionResponse(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    @SerialName("download_url") val downloadUrl: String = "",
    val sha256: String = "",
)
