package com.norvovia.bean

/**
 * The extMsg of a merchant-transfer callback, passed on whole; none of its fields is read.
 */
class ExtMsgBean
