package com.norvovia.utils

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps a single DataStore for this file name. Two instances on one file
 * conflict.
 */
private val Context.siteInfoDataStore by preferencesDataStore(name = "site_info_prefs")
