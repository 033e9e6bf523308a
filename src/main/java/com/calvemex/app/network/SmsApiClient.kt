/*
 * Calls a server API through a single api.php endpoint, picking the operation with an action query
 * parameter, and runs each call on the IO dispatcher with every failure returned as a Result. Each
 * public method builds its URL with buildEndpointUrl, adds auth headers when a key is present, and
 * hands the request to executeJson. executeJson checks the HTTP status and the body, then passes
 * the text to a per-call parser that rejects any response whose ok flag is false. One OkHttpClient
 * and one Json configuration are shared by all calls.
 */
package com.calvemex.app.network

import com.calvemex.app.data.AppSettings
import com.calvemex.app.data.SmsStatus
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SmsApiClient(
    private val httpClient: OkHttpClient = defaultHttpClient(),
) {
    /**
     * Unknown response fields are ignored instead of failing decoding, and with explicitNulls off,
     * null properties such as errorMessage or simSlot are left out of the encoded status request.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    suspend fun checkHealth(baseUrl: String, apiKey: String): Result<HealthResponse> = withContext(Dispatchers.IO) {
        // Exceptions from require, error(), network I/O and JSON decoding all end up here as
        // Result.failure instead of propagating to the caller.
        runCatching {
            val url = buildEndpointUrl(baseUrl, "health")
            val request = Request.Builder()
                .url(url)
                .get()
                .addAuthHeaders(apiKey)
                .build()

            executeJson(request) { body ->
                json.decodeFromString<HealthResponse>(body).also { response ->
                    if (!response.ok) {
                        // A 2xx reply can still report failure through ok = false; the server's
                        // error text is used when present, otherwise this fixed message.
                        error(response.error ?: "Health check failed")
                    }
                }
            }
        }
    }

    suspend fun fetchPending(settings: AppSettings): Result<List<RemoteSmsMessage>> = withContext(Dispatchers.IO) {
        runCatching {
            // fetchPending and reportStatus read their values only after normalized(), so base
            // URL, key, batch size and device id all come from the normalized settings.
            val normalized = settings.normalized()
            val url = buildEndpointUrl(
                baseUrl = normalized.baseUrl,
                action = "pending",
                queryParams = mapOf(
                    "limit" to normalized.batchSize.toString(),
                    "device_id" to normalized.deviceId,
                ),
            )

            val request = Request.Builder()
                .url(url)
                .get()
                .addAuthHeaders(normalized.apiKey)
                .build()

            // Only the messages list reaches the caller, and only after the ok flag has been
            // checked.
            executeJson(request) { body ->
                json.decodeFromString<PendingMessagesResponse>(body).also { response ->
                    if (!response.ok) {
                        error(response.error ?: "Failed to fetch pending messages")
                    }
                }.messages
            }
        }
    }

    suspend fun reportStatus(
        settings: AppSettings,
        remoteId: Long,
        status: SmsStatus,
        errorMessage: String? = null,
        simSlot: Int? = null,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val normalized = settings.normalized()
            val url = buildEndpointUrl(normalized.baseUrl, "status")
            val requestJson = json.encodeToString(
                StatusUpdateRequest(
                    id = remoteId,
                    status = status.apiValue,
                    errorMessage = errorMessage,
                    simSlot = simSlot,
                    deviceId = normalized.deviceId,
                )
            )

            val request = Request.Builder()
                .url(url)
                .post(requestJson.toRequestBody(JSON_MEDIA_TYPE))
                .addAuthHeaders(normalized.apiKey)
                .build()

            executeJson(request) { body ->
                val response = json.decodeFromString<StatusUpdateResponse>(body)
                if (!response.ok) {
                    error(response.error ?: "Failed to update status")
                }
            }
            // The parsed response is used only for its ok check, so success carries Unit.
            Unit
        }
    }

    suspend fun checkAppVersion(baseUrl: String): Result<AppVersionResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val url = buildEndpointUrl(baseUrl, "app_version")
            // No auth headers are added, so the version check needs no API key.
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            executeJson(request) { body ->
                json.decodeFromString<AppVersionResponse>(body).also { response ->
                    if (!response.ok) {
                        error(response.error ?: "Failed to check app version")
                    }
                }
            }
        }
    }

    private fun <T> executeJson(request: Request, parser: (String) -> T): T {
        // use closes the response even when error() throws, and the body is read before the status
        // check so a failed reply's text can still be inspected.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Prefer the server's own error message when the body carries one
                val errorMessage = runCatching { json.decodeFromString<StatusUpdateResponse>(body).error }.getOrNull()
                error(errorMessage ?: "HTTP ${response.code} ${response.message}")
            }
            // Blank bodies are rejected only after a successful status, so the parser never
            // receives an empty string.
            if (body.isBlank()) {
                error("Empty response body from API")
            }
            return parser(body)
        }
    }

    private fun Request.Builder.addAuthHeaders(apiKey: String): Request.Builder {
        val trimmed = apiKey.trim()
        // A blank or whitespace-only key sends no headers at all; otherwise the same trimmed key
        // goes out in both header forms.
        if (trimmed.isNotEmpty()) {
            header("X-API-Key", trimmed)
            header("Authorization", "Bearer $trimmed")
        }
        return this
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        fun defaultHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
        }

        fun buildEndpointUrl(
            baseUrl: String,
            action: String,
            queryParams: Map<String, String> = emptyMap(),
        ): String {
            // Surrounding spaces and all trailing slashes are removed first, so a base ending in
            // "/app//" becomes ".../app" before api.php is appended.
            val normalizedBase = baseUrl.trim().trimEnd('/')
            require(normalizedBase.startsWith("http://", ignoreCase = true) || normalizedBase.startsWith("https://", ignoreCase = true)) {
                "Base URL must start with http:// or https://"
            }

            // The check for an existing api.php suffix is case-insensitive, so a base that already
            // ends in it is left unchanged and the suffix is never doubled.
            val endpointBase = if (normalizedBase.endsWith("api.php", ignoreCase = true)) {
                normalizedBase
            } else {
                "$normalizedBase/api.php"
            }

            // action goes in first and buildMap keeps insertion order, so it always leads the
            // query; a queryParams entry keyed "action" would replace it. Keys and values are
            // form-encoded, so a space becomes "+".
            val query = buildMap {
                put("action", action)
                putAll(queryParams)
            }.entries.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, StandardCharsets.UTF_8.name())}=${URLEncoder.encode(value, StandardCharsets.UTF_8.name())}"
            }

            return "$endpointBase?$query"
        }
    }
}
