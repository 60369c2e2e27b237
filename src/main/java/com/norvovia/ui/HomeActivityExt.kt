/*
 * Finds the first tab config whose tag matches exactly, or returns null.
 */
package com.norvovia.ui

internal fun List<TabConfig>.findTabByTag(tag: String): TabConfig? = firstOrNull { it.tag == tag }
