/*
 * Orders files by last-modified time, oldest first, comparing millisecond timestamps.
 */
package com.vellevik.lib_base.logging

import java.io.File

class FileLastModifiedComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        compareValues(first.lastModified(), second.lastModified())
}
