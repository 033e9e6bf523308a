package com.calvemex.app

import com.calvemex.app.data.AppSettings
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A local web API for the tests: hands out queued messages once and records status reports. */
class TestApi : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    val queued = ConcurrentLinkedQueue<String>()
    val reports = CopyOnWriteArrayList<String>()
    var apk = byteArrayOf()
    var release = ""

    @Volatile
    var down = false

    val settings get() = AppSettings(baseUrl = server.url("/").toString(), apiKey = "key", delayBetweenSmsMs = 0, pollingIntervalSeconds = 600)

    fun queue(id: Long, recipient: String, body: String = "Hello $id") = queued.add("""{"id":$id,"recipient":"$recipient","body":"$body"}""")

    fun useIn(app: SmsServerApp, settings: AppSettings = this.settings) = runBlocking { app.container.settingsRepository.saveSettings(settings) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val action = request.requestUrl?.queryParameter("action")
        fun ok(fields: String) = MockResponse().setBody("""{"ok":true,$fields}""")
        return when {
            down -> MockResponse().setResponseCode(503)
            request.path == "/update.apk" -> MockResponse().setBody(Buffer().write(apk))
            action == "app_version" -> ok(release.replace("URL", server.url("/update.apk").toString()))
            request.getHeader("X-API-Key") != "key" -> MockResponse().setResponseCode(401).setBody("""{"ok":false,"error":"Invalid API key"}""")
            action == "health" -> ok(""""service":"Test API","server_time":"12:00","counts":{"pending":${queued.size},"failed":4}""")
            action == "pending" -> ok(""""messages":[${generateSequence { queued.poll() }.joinToString(",")}]""")
            else -> ok(""""id":0""").also { reports += request.body.readUtf8() }
        }
    }
}
