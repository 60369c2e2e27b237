/* Stand-in for AgentWeb's JsAccessEntrace: calls a page function with string arguments (see AgentWeb.java). */
package com.just.agentweb;

public interface JsAccessEntrace {
    void quickCallJs(String method, String... params);
}
