package com.norvovia.base

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.vellevik.lib_base.bean.MessageEvent

/**
 * A WeChat SDK response as BaseWXEntryActivity posts it on the EventBus, in the form the pages
 * subscribe to: a login answer as CODE_WX_LOGIN with the authorisation code as content (the login
 * screen and the authorisation dialog exchange it), any other answer (share, mini program,
 * business view) as CODE_WX_ON_RESP with the response as data.
 */
object WechatResponseEvent {
    fun from(resp: BaseResp): MessageEvent<BaseResp> =
        if (resp is SendAuth.Resp) {
            MessageEvent(MessageEvent.CODE_WX_LOGIN, resp, resp.code)
        } else {
            MessageEvent(MessageEvent.CODE_WX_ON_RESP, resp, null)
        }
}
