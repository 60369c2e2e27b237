/*
 * Keeps one process-wide WebDomainRules built from the stored app settings' list and fallback
 * domain. Callers read it through getDomainGuard, and update replaces it wholesale.
 */
package com.norvovia.ui.web.utils;

import androidx.compose.runtime.internal.StabilityInferred;

import com.vellevik.lib_base.bean.AppBasicSettingBean;
import com.vellevik.lib_base.utils.VzanSPUtils;

@StabilityInferred(parameters = 0)
public final class DomainGuardHolder {
    /**
     * Must stay declared above domainGuard, because static fields initialize in order and
     * domainGuard's initializer calls INSTANCE.buildFromBean.
     */
    @org.jetbrains.annotations.NotNull()
    public static final com.norvovia.ui.web.utils.DomainGuardHolder INSTANCE = new DomainGuardHolder();

    /**
     * 域名守卫规则，由 [AppBasicSettingBean.beList] 与 [AppBasicSettingBean.fallbackDomain] 构建
     */
    @org.jetbrains.annotations.NotNull()
    public static volatile com.norvovia.ui.web.utils.WebDomainRules domainGuard = INSTANCE.buildFromBean(VzanSPUtils.INSTANCE.getAppBasicSetting());
    public static final int STABLE = 8;

    public final com.norvovia.ui.web.utils.WebDomainRules buildFromBean(com.vellevik.lib_base.bean.AppBasicSettingBean bean) {
        // A null bean passes null for both arguments rather than skipping construction.
        return new WebDomainRules(bean != null ? bean.getBeList() : null, bean != null ? bean.getFallbackDomain() : null);
    }

    /**
     * 获取缓存的 [WebDomainRules]
     */
    @org.jetbrains.annotations.NotNull()
    public final com.norvovia.ui.web.utils.WebDomainRules getDomainGuard() {
        return domainGuard;
    }

    /**
     * 更新域名配置
     */
    public final void update(@org.jetbrains.annotations.Nullable()
    com.vellevik.lib_base.bean.AppBasicSettingBean bean) {
        // Swaps the reference instead of mutating the old rules; volatile makes the new rules
        // visible to later reads on other threads.
        domainGuard = buildFromBean(bean);
    }
}
