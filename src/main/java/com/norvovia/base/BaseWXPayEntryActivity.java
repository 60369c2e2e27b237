/*
 * Hands the activity's intent to IWXAPI.handleIntent with this activity as the event handler, and
 * the SDK then calls onReq or onResp. onCreate covers the first launch and onNewIntent covers
 * reuse of the running instance. A response is logged through AppPaymentLog and posted on the
 * default EventBus as a MessageEvent, and then the activity finishes. A request is only logged
 * before finishing.
 */
package com.norvovia.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.compose.runtime.internal.StabilityInferred;

import org.greenrobot.eventbus.EventBus;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vellevik.lib_base.bean.MessageEvent;
import com.vellevik.lib_base.utils.LogUtils;
import com.norvovia.logging.AppPaymentLog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Lazy;
import kotlin.LazyKt;

@StabilityInferred(parameters = 0)
public class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final int $stable = 8;
    @NotNull
    public final String logTag = "PayWX ==>";
    @NotNull
    public final Lazy wxApiLazy = LazyKt.lazy(
        () -> createWxApi(BaseWXPayEntryActivity.this)
    );

    public static final IWXAPI createWxApi(BaseWXPayEntryActivity activity) {
        return WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID");
    }

    public final IWXAPI getWxApi() {
        return (IWXAPI) wxApiLazy.getValue();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logWithTag(logTag,"");
        getWxApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(@Nullable Intent intent) {
        super.onNewIntent(intent);
        LogUtils.logWithTag(logTag,"");
        // Replacing the stored intent keeps later getIntent calls in step with the intent just
        // handled.
        setIntent(intent);
        getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(@Nullable BaseReq baseReq) {
        LogUtils.logWithTag(logTag,"[baseReq]"+baseReq);
        if(baseReq!=null)
        {
            baseReq.getType();
        }

        LogUtils.log("============baseReq===="+baseReq);

        // Both callbacks end with finish, so the activity closes once the SDK has delivered a
        // request or a response.
        finish();
    }

    @Override
    public void onResp(@Nullable BaseResp baseResp) {
        AppPaymentLog.INSTANCE.handleWechatResponse(baseResp, "BaseWXPayEntryActivity", true);
        LogUtils.logWithTag(logTag,"[baseResp]"+baseResp);
        // broadcast the WeChat response to subscribers
        EventBus.getDefault().post(new MessageEvent<>(655361, baseResp, null));
        finish();
    }
}
