// Stand-in for the Pangle short-drama SDK (DJX, not served): a content service that is not rebuilt here.
package com.bytedance.sdk.djx.params;

import android.view.View;
import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

/**
 * Keeps no settings; obtain gives a fresh object.
 */
public class DJXWidgetDrawParams {
    public static DJXWidgetDrawParams obtain() { return new DJXWidgetDrawParams(); }

    /**
     * These setters drop their argument and return this, unlike the SDK, which applies each
     * setting.
     */
    public DJXWidgetDrawParams drawContentType(int type) { return this; }
    public DJXWidgetDrawParams drawChannelType(int type) { return this; }
    public DJXWidgetDrawParams detailConfig(DJXDramaDetailConfig config) { return this; }
    public DJXWidgetDrawParams listener(IDJXDrawListener listener) { return this; }
    public DJXWidgetDrawParams adListener(IDJXAdListener listener) { return this; }
    public DJXWidgetDrawParams dramaListener(IDJXDramaListener listener) { return this; }
    public DJXWidgetDrawParams hideClose(boolean hide, View.OnClickListener listener) { return this; }
    public DJXWidgetDrawParams hideChannelName(boolean hide) { return this; }
    public DJXWidgetDrawParams hideLikeButton(boolean hide) { return this; }
    public DJXWidgetDrawParams hideFavorButton(boolean hide) { return this; }
    public DJXWidgetDrawParams hideDramaInfo(boolean hide) { return this; }
    public DJXWidgetDrawParams hideDramaEnter(boolean hide) { return this; }
    public DJXWidgetDrawParams bottomOffset(int offset) { return this; }
}
