package com.norvovia.wxapi

import com.norvovia.base.BaseWXPayEntryActivity

/**
 * The WeChat SDK sends pay results to <package>.wxapi.WXPayEntryActivity; the handling is
 * BaseWXPayEntryActivity's.
 */
class WXPayEntryActivity : BaseWXPayEntryActivity()
