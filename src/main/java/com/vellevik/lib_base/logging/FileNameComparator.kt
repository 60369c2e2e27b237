/*
 * Orders files by bare name in String order, ignoring parent directories.
 */
package com.vellevik.lib_base.logging

import java.io.File

class FileNameComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        compareValues(first.name, second.name)
}
