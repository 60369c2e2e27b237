/*
 * Implementers expose the WebViewDomainGuard they hold through one read-only property.
 */
package com.norvovia.ui.web.utils

/**
 * 域名守卫提供者接口
 */
interface DomainGuardProvider {
    val domainGuard: WebViewDomainGuard
}
