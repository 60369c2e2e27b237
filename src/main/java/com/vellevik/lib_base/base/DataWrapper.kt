package com.vellevik.lib_base.base

/**
 * Wraps a value so that emitting the same value again in a new wrapper still counts as a change.
 */
class DataWrapper<T>(val data: T? = null)
