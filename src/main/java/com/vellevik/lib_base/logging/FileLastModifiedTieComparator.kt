/*
 * Orders files by last-modified timestamp, oldest first; equal timestamps return zero.
 */
package com.vellevik.lib_base.logging

import java.io.File

class FileLastModifiedTieComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        compareValues(first.lastModified(), second.lastModified())
}
