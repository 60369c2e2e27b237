/*
 * Orders strings longest first by comparing lengths in swapped order.
 */
package com.vellevik.lib_base.logging

class StringLengthDescComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        compareValues(second.length, first.length)
}
