package com.norvovia.base

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

/**
 * A WeChat SDK response as BaseWXEntryActivity posts it on the EventBus: its command type, error
 * code and text, and for a login (SendAuth) the authorisation code.
 */
data class WechatResponseEvent(
    val type: Int,
    val errCode: Int,
    val errStr: String?,
    val code: String?,
) {
    companion object {
        fun from(resp: BaseResp): WechatResponseEvent =
            WechatResponseEvent(resp.type, resp.errCode, resp.errStr, (resp as? SendAuth.Resp)?.code)
    }
}
