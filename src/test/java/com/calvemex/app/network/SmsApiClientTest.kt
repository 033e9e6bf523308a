/*
 * Checks SmsApiClient against a local MockWebServer. Each check queues a canned reply with reply,
 * calls one client method, then reads the recorded request back with takeRequest to inspect its
 * path, headers or body. Replies are served first in, first out, one per request, so queued
 * replies and calls must stay in step. The last two tests check which message a failed Result's
 * exception carries.
 */
package com.calvemex.app.network

import com.calvemex.app.data.AppSettings
import com.calvemex.app.data.SmsStatus
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class SmsApiClientTest {
    private val server = MockWebServer()
    private val client = SmsApiClient()
    /**
     * The base URL ends in /sms/. The recorded paths show the client appending api.php and an
     * action query to it.
     */
    private val base get() = server.url("/sms/").toString()

    @After
    fun shutDown() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun goodRepliesDecodeAndRequestsCarryKeyAndParameters() = runBlocking {
        reply(200, """{"ok":true,"service":"S","server_time":"T","counts":{"pending":2,"failed":1},"extra":1}""")
        // The key goes in with spaces around it and must arrive trimmed in both X-API-Key and the
        // Bearer header. The unknown "extra" field must be ignored, and counts absent from the
        // reply must keep their StatusCounts defaults.
        assertEquals(HealthResponse(true, "S", "T", StatusCounts(pending = 2, failed = 1)), client.checkHealth(base, " key ").getOrThrow())
        val health = server.takeRequest()
        assertEquals("/sms/api.php?action=health", health.path)
        assertEquals("key", health.getHeader("X-API-Key"))
        assertEquals("Bearer key", health.getHeader("Authorization"))

        reply(200, """{"ok":true,"messages":[{"id":7,"recipient":"+1","body":"hi","sim_slot":1}]}""")
        val settings = AppSettings(baseUrl = base, batchSize = 3, deviceId = "a b")
        assertEquals(listOf(RemoteSmsMessage(7, "+1", "hi", 1)), client.fetchPending(settings).getOrThrow())
        // batchSize 3 becomes limit=3, and the space in deviceId is form-encoded as +.
        assertEquals("/sms/api.php?action=pending&limit=3&device_id=a+b", server.takeRequest().path)

        reply(200, """{"ok":true}""")
        client.reportStatus(settings, 7, SmsStatus.FAILED, "boom", 0).getOrThrow()
        // The status is written in lower case, and deviceId goes into the JSON body as typed.
        assertEquals("""{"id":7,"status":"failed","error_message":"boom","sim_slot":0,"device_id":"a b"}""", server.takeRequest().body.readUtf8())

        reply(200, """{"ok":true,"version_code":3,"version_name":"1.2","download_url":"u","sha256":"ab"}""")
        assertEquals(AppVersionResponse(true, null, 3, "1.2", "u", "ab"), client.checkAppVersion(base).getOrThrow())
        // The version check is sent without an API key header.
        assertEquals(null, server.takeRequest().getHeader("X-API-Key"))
    }

    @Test
    fun failuresCarryTheServersErrorOrTheHttpStatus() = runBlocking {
        // The server's error field takes precedence, even on a 401. Without it, each call uses its
        // own fallback text. A non-JSON error body gives the HTTP code and reason, and a blank 200
        // body is a failure of its own.
        reply(200, """{"ok":false,"error":"Queue closed"}""")
        assertEquals("Queue closed", client.fetchPending(AppSettings(baseUrl = base)).exceptionOrNull()?.message)
        reply(200, """{"ok":false}""")
        assertEquals("Health check failed", client.checkHealth(base, "k").exceptionOrNull()?.message)
        reply(401, """{"ok":false,"error":"Invalid API key"}""")
        assertEquals("Invalid API key", client.checkHealth(base, "k").exceptionOrNull()?.message)
        reply(500, "oops")
        assertEquals("HTTP 500 Server Error", client.checkAppVersion(base).exceptionOrNull()?.message)
        reply(200, " \n")
        assertEquals("Empty response body from API", client.reportStatus(AppSettings(baseUrl = base), 1, SmsStatus.SENT).exceptionOrNull()?.message)
    }

    @Test
    fun baseUrlWithoutSchemeFailsBeforeAnyRequest() = runBlocking {
        assertEquals("Base URL must start with http:// or https://", client.checkHealth("sms.example", "k").exceptionOrNull()?.message)
        // The scheme check fails before anything reaches the server.
        assertEquals(0, server.requestCount)
    }
}
