package com.norvovia.utils

import androidx.datastore.preferences.preferencesDataStore
import android.content.Context

/**
 * The delegate gives one DataStore per process for "app_prefs". All access should go through this
 * property.
 */
internal val Context.appDataStore by preferencesDataStore(name = "app_prefs")
