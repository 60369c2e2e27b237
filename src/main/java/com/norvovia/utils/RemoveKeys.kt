/*
 * Deletes each named entry from an editable DataStore preferences snapshot, looking each name up
 * as a string key.
 */
package com.norvovia.utils

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun MutablePreferences.removeKeys(keys: Array<String>) {
    for (key in keys) {
        this.remove(stringPreferencesKey(key))
    }
}
