package com.norvovia.ui.web.utils;

import org.jetbrains.annotations.NotNull;

/**
 * 域名守卫提供者接口
 */
public interface DomainGuardProvider {
    /**
     * Implementations must never return null.
     */
    @NotNull
    WebViewDomainGuard getDomainGuard();
}
