/*
 * Holds the app's settings with defaults. normalized() returns a copy with trimmed text, a blank
 * device id reset to the default, and numbers clamped.
 */
package com.calvemex.app.data

data class AppSettings(
    val baseUrl: String = "https://sms.example",
    val apiKey: String = "YOUR_API_KEY",
    val deviceId: String = "android-sms-server",
    val pollingIntervalSeconds: Int = 10,
    val delayBetweenSmsMs: Long = 2000,
    val batchSize: Int = 5,
    val selectedSubscriptionId: Int = -1,
    val requestDeliveryReport: Boolean = true,
    val autoStartOnBoot: Boolean = false
) {
    /**
     * For example, a polling interval of 1 becomes 3, a batch size of 0 becomes 1, and every
     * trailing slash is removed.
     */
    fun normalized(): AppSettings = copy(
        baseUrl = baseUrl.trim().trimEnd('/'),
        apiKey = apiKey.trim(),
        deviceId = deviceId.trim().ifEmpty { "android-sms-server" },
        pollingIntervalSeconds = pollingIntervalSeconds.coerceIn(3, 3600),
        delayBetweenSmsMs = delayBetweenSmsMs.coerceIn(0, 60_000),
        batchSize = batchSize.coerceIn(1, 50)
    )
}
