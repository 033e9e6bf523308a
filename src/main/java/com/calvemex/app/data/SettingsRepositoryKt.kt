@file:JvmName("SettingsRepositoryKt")

package com.calvemex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate keeps one DataStore per process for this file name.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "sms_server_settings")
