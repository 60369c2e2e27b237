/*
 * Lists the files in the app's external movies folder, newest first, each row giving the name and
 * a readable size, in a plain ListView built without a layout file.
 */
package com.norvovia.videoCache.ui

import android.os.Bundle
import android.os.Environment
import android.text.format.Formatter
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.FragmentActivity

/**
 * The download manager: the videos saved in the app's movie folder, newest first, with their sizes.
 */
class DownloadActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getExternalFilesDir gives null when external storage is unavailable, and listFiles gives
        // null on an I/O error; either way the list ends empty, and subfolders are dropped.
        val files = getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.listFiles()
            ?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() }
            .orEmpty()
        val rows = files.map { "${it.name}  ${Formatter.formatFileSize(this, it.length())}" }
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@DownloadActivity, android.R.layout.simple_list_item_1, rows)
        })
    }
}
