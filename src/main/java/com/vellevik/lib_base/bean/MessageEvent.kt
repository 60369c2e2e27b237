/*
 * Wraps an integer code with an optional payload of any type T and text content that defaults to
 * an empty string. The companion holds the named code values, each distinct, that an event's code
 * is compared against.
 */
package com.vellevik.lib_base.bean

data class MessageEvent<T>(val code: Int, val data: T? = null, val content: String? = "") {
    companion object {
        const val CODE_SLIDER_VALIDATION_SUCCESS = 2
        const val POST_MSG_NEW_INSPIRATION = 655376
        const val POST_MSG_CHANGE_TAB = 655377
        const val POST_MSG_REFRESH_WE = 655366

        /**
         * Written in hex unlike its neighbours, yet it still differs from every other code here.
         */
        const val POST_MSG_TYPE_JPUSH_BUTTON = 0xA020

        const val CODE_WX_ON_RESP = 655361

        const val CODE_ALIPAY_ON_RESP = 655362

        //token失效
        const val POST_MSG_Refresh_token = 655363

        const val POST_MSG_LoginByOther_Device = 655364

        const val CODE_WX_LOGIN = 655365

        const val POST_MSG_REFRESH_HOME_CURRENT = 655368

        const val POST_MSG_OPEN_H5 = 655369

        //通知H5绑定成功
        const val POST_H5_TO_BIND_PROXY_SUCCESS = 655378

        //刷新原生的首页
        const val POST_MSG_REFRESH_HOME_NATIVE = 655379

        //验证码回调，验证错误
        const val CODE_SLIDER_VALIDATION_ERROR = 3
    }
}
