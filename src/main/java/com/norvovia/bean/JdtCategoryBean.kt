package com.norvovia.bean

/**
 * An answer body that the app passes on whole; none of its fields is read.
 */
class JdtCategoryBean
