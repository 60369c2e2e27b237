package com.norvovia.wxapi

import com.norvovia.base.BaseWXEntryActivity

/**
 * The WeChat SDK calls back to <package>.wxapi.WXEntryActivity; the handling is BaseWXEntryActivity's.
 */
class WXEntryActivity : BaseWXEntryActivity()
