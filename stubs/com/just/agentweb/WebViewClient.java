/*
 * Stand-in for AgentWeb's WebViewClient base (see AgentWeb.java): it shows the main-frame error view when the
 * main frame fails and hides it once a page finishes without error, and, when the builder asked for it, keeps
 * links of schemes the WebView can't load out of it and opens them in another app the builder's way.
 */
package com.just.agentweb;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {

    private View errorView;
    private DefaultWebClient.OpenOtherPageWays openOtherPageWays;
    private boolean interceptUnknownUrl;
    private boolean mainFrameFailed;

    void attach(View errorView, DefaultWebClient.OpenOtherPageWays ways, boolean interceptUnknownUrl) {
        this.errorView = errorView;
        this.openOtherPageWays = ways;
        this.interceptUnknownUrl = interceptUnknownUrl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mainFrameFailed = false;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!mainFrameFailed && errorView != null) errorView.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request != null && request.isForMainFrame()) {
            mainFrameFailed = true;
            if (errorView != null) errorView.setVisibility(View.VISIBLE);
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return request != null && handleUnknownUrl(view, request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return url != null && handleUnknownUrl(view, Uri.parse(url));
    }

    private boolean handleUnknownUrl(WebView view, Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        switch (scheme) {
            case "http": case "https": case "about": case "data": case "javascript": case "file": case "blob":
                return false;
            default:
                if (!interceptUnknownUrl) return false;
        }
        if (view == null || openOtherPageWays == null || openOtherPageWays == DefaultWebClient.OpenOtherPageWays.DISALLOW) {
            return true;
        }
        Context context = view.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (openOtherPageWays == DefaultWebClient.OpenOtherPageWays.DIRECT) {
            startOther(context, intent);
        } else {
            new AlertDialog.Builder(context)
                    .setMessage("是否打开其他应用？")
                    .setPositiveButton("打开", (dialog, which) -> startOther(context, intent))
                    .setNegativeButton("取消", null)
                    .show();
        }
        return true;
    }

    private static void startOther(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No app opens this scheme; the page stays as it is.
        }
    }
}
