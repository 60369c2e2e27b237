/*
 * Stand-in for AgentWeb (io.github.justson:agentweb-core, refused by the registry here): the builder, the
 * JS-bridge holder, the JS caller, the URL loader, the web creator and the life cycle that the app's
 * fragments call, over the android.webkit.WebView they hand in. The WebView is put in a frame inside the
 * given parent, with the main-frame error view above it; the clients are set on the WebView.
 */
package com.just.agentweb;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * The builder chain ends in PreAgentWeb, whose get() makes a single instance that wraps the
 * WebView in a frame with the error view above it. The other getters return thin views over that
 * WebView. Unlike AgentWeb, it never draws a progress indicator.
 */
public final class AgentWeb {

    public enum SecurityType { DEFAULT_CHECK, STRICT_CHECK }

    private final WebView webView;
    private final FrameLayout parentLayout;
    private final SecurityType securityType;

    private AgentWeb(CommonBuilder builder) {
        // No WebSettings are changed, so JavaScript stays off unless the app turns it on, whereas
        // AgentWeb's own settings enable it by default.
        webView = builder.webView != null ? builder.webView : new WebView(builder.fragment.requireContext());
        securityType = builder.securityType;
        parentLayout = new FrameLayout(webView.getContext());
        parentLayout.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        if (builder.errorView != null) {
            builder.errorView.setVisibility(View.GONE);
            parentLayout.addView(builder.errorView, new FrameLayout.LayoutParams(-1, -1));
        }
        builder.parent.addView(parentLayout, builder.layoutParams);
        if (builder.webViewClient != null) {
            builder.webViewClient.attach(builder.errorView, builder.openOtherPageWays, builder.interceptUnknownUrl);
            webView.setWebViewClient(builder.webViewClient);
        }
        if (builder.webChromeClient != null) {
            webView.setWebChromeClient(builder.webChromeClient);
        }
    }

    public static AgentBuilder with(Fragment fragment) {
        return new AgentBuilder(fragment);
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return (name, object) -> {
            if (securityType == SecurityType.STRICT_CHECK && !hasJavascriptInterface(object)) {
                throw new IllegalArgumentException(name + " offers no @JavascriptInterface method");
            }
            webView.addJavascriptInterface(object, name);
            return getJsInterfaceHolder();
        };
    }

    public JsAccessEntrace getJsAccessEntrace() {
        return (method, params) -> {
            StringBuilder js = new StringBuilder(method).append('(');
            for (int i = 0; i < params.length; i++) {
                if (i > 0) js.append(',');
                js.append(JSONObject.quote(params[i]));
            }
            webView.evaluateJavascript(js.append(')').toString(), null);
        };
    }

    public IUrlLoader getUrlLoader() {
        return new IUrlLoader() {
            @Override
            public void loadUrl(String url) {
                webView.loadUrl(url);
            }

            @Override
            public void reload() {
                webView.reload();
            }
        };
    }

    public WebCreator getWebCreator() {
        return new WebCreator() {
            @Override
            public WebView getWebView() {
                return webView;
            }

            @Override
            public FrameLayout getWebParentLayout() {
                return parentLayout;
            }
        };
    }

    public WebLifeCycle getWebLifeCycle() {
        return () -> {
            webView.stopLoading();
            if (parentLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) parentLayout.getParent()).removeView(parentLayout);
            }
            webView.removeAllViews();
            webView.destroy();
        };
    }

    /** The back key goes back in the page history while there is one. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private static boolean hasJavascriptInterface(Object object) {
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) return true;
        }
        return false;
    }

    public static final class AgentBuilder {
        private final Fragment fragment;

        AgentBuilder(Fragment fragment) {
            this.fragment = fragment;
        }

        public IndicatorBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            return new IndicatorBuilder(new CommonBuilder(fragment, parent, layoutParams));
        }
    }

    public static final class IndicatorBuilder {
        private final CommonBuilder builder;

        IndicatorBuilder(CommonBuilder builder) {
            this.builder = builder;
        }

        /** No progress bar is drawn above the page. */
        public CommonBuilder closeIndicator() {
            return builder;
        }
    }

    public static final class CommonBuilder {
        final Fragment fragment;
        final ViewGroup parent;
        final ViewGroup.LayoutParams layoutParams;
        WebChromeClient webChromeClient;
        WebViewClient webViewClient;
        View errorView;
        SecurityType securityType = SecurityType.DEFAULT_CHECK;
        WebView webView;
        DefaultWebClient.OpenOtherPageWays openOtherPageWays;
        boolean interceptUnknownUrl;

        CommonBuilder(Fragment fragment, ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.fragment = fragment;
            this.parent = parent;
            this.layoutParams = layoutParams;
        }

        public CommonBuilder setWebChromeClient(WebChromeClient client) {
            webChromeClient = client;
            return this;
        }

        public CommonBuilder setWebViewClient(WebViewClient client) {
            webViewClient = client;
            return this;
        }

        public CommonBuilder setMainFrameErrorView(View view) {
            errorView = view;
            return this;
        }

        public CommonBuilder setSecurityType(SecurityType type) {
            securityType = type;
            return this;
        }

        public CommonBuilder setWebView(WebView view) {
            webView = view;
            return this;
        }

        public CommonBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            openOtherPageWays = ways;
            return this;
        }

        public CommonBuilder interceptUnkownUrl() {
            interceptUnknownUrl = true;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(this);
        }
    }

    public static final class PreAgentWeb {
        private final CommonBuilder builder;
        private AgentWeb agentWeb;

        PreAgentWeb(CommonBuilder builder) {
            this.builder = builder;
        }

        public AgentWeb get() {
            if (agentWeb == null) agentWeb = new AgentWeb(builder);
            return agentWeb;
        }
    }
}
