/*
 * Stores the app settings in a Preferences DataStore and exposes them as a stream of AppSettings.
 * Reads go through settingsFlow, which fills each missing key with the value from a
 * default-constructed AppSettings. getCurrentSettings takes one snapshot from that flow.
 * saveSettings passes the input through normalized() and writes every field in a single atomic
 * edit, after which the flow emits the stored values.
 */
@file:JvmName("SettingsRepositoryKt")

package com.calvemex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate yields one DataStore per process for this file name, so every
 * SettingsRepository instance shares the same store.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "sms_server_settings")

class SettingsRepository(context: Context) {
    // These key names are the stored identifiers. Renaming one leaves the old value unread, and
    // that field silently falls back to its default.
    private object Keys {
        val BASE_URL = stringPreferencesKey("base_url")
        val API_KEY = stringPreferencesKey("api_key")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val POLLING_INTERVAL_SECONDS = intPreferencesKey("polling_interval_seconds")
        val DELAY_BETWEEN_SMS_MS = longPreferencesKey("delay_between_sms_ms")
        val BATCH_SIZE = intPreferencesKey("batch_size")
        val SELECTED_SUBSCRIPTION_ID = intPreferencesKey("selected_subscription_id")
        val REQUEST_DELIVERY_REPORT = booleanPreferencesKey("request_delivery_report")
        val AUTO_START_ON_BOOT = booleanPreferencesKey("auto_start_on_boot")
    }

    // Keeping the application context rather than the caller's avoids holding an Activity for as
    // long as the repository lives.
    private val appContext = context.applicationContext

    // Each collector gets a fresh AppSettings whenever the stored preferences change, not just
    // once.
    val settingsFlow: Flow<AppSettings> = appContext.settingsDataStore.data.map { prefs ->
        val defaults = AppSettings()
        // A key is absent until the first save. On a fresh install, for example, every field here
        // comes from defaults.
        AppSettings(
            baseUrl = prefs[Keys.BASE_URL] ?: defaults.baseUrl,
            apiKey = prefs[Keys.API_KEY] ?: defaults.apiKey,
            deviceId = prefs[Keys.DEVICE_ID] ?: defaults.deviceId,
            pollingIntervalSeconds = prefs[Keys.POLLING_INTERVAL_SECONDS] ?: defaults.pollingIntervalSeconds,
            delayBetweenSmsMs = prefs[Keys.DELAY_BETWEEN_SMS_MS] ?: defaults.delayBetweenSmsMs,
            batchSize = prefs[Keys.BATCH_SIZE] ?: defaults.batchSize,
            selectedSubscriptionId = prefs[Keys.SELECTED_SUBSCRIPTION_ID] ?: defaults.selectedSubscriptionId,
            requestDeliveryReport = prefs[Keys.REQUEST_DELIVERY_REPORT] ?: defaults.requestDeliveryReport,
            autoStartOnBoot = prefs[Keys.AUTO_START_ON_BOOT] ?: defaults.autoStartOnBoot
        )
    }

    // Suspends until the first emission, which is the stored state at that moment, then stops
    // collecting.
    suspend fun getCurrentSettings(): AppSettings = settingsFlow.first()

    suspend fun saveSettings(settings: AppSettings) {
        // Only the normalized values are written, so later reads return the normalized form rather
        // than the caller's raw input.
        val clean = settings.normalized()
        appContext.settingsDataStore.edit { prefs ->
            prefs[Keys.BASE_URL] = clean.baseUrl
            prefs[Keys.API_KEY] = clean.apiKey
            prefs[Keys.DEVICE_ID] = clean.deviceId
            prefs[Keys.POLLING_INTERVAL_SECONDS] = clean.pollingIntervalSeconds
            prefs[Keys.DELAY_BETWEEN_SMS_MS] = clean.delayBetweenSmsMs
            prefs[Keys.BATCH_SIZE] = clean.batchSize
            prefs[Keys.SELECTED_SUBSCRIPTION_ID] = clean.selectedSubscriptionId
            prefs[Keys.REQUEST_DELIVERY_REPORT] = clean.requestDeliveryReport
            prefs[Keys.AUTO_START_ON_BOOT] = clean.autoStartOnBoot
        }
    }
}
