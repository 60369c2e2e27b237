/* Stand-in for AgentWeb's DefaultWebClient: how a link of a scheme the WebView can't load is opened (see AgentWeb.java). */
package com.just.agentweb;

public final class DefaultWebClient {
    private DefaultWebClient() {
    }

    public enum OpenOtherPageWays { DIRECT, ASK, DISALLOW }
}
