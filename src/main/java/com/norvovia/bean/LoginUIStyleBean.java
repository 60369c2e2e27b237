/*
 * Marks login screen styles through this interface. Two nested singleton implementations have
 * private constructors, which leave INSTANCE as the only value of each, so callers can match a
 * style by type or by identity.
 */
package com.norvovia.bean;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

public interface LoginUIStyleBean {
    @StabilityInferred(parameters = 1)
    public static final class JIGUANGStyle implements LoginUIStyleBean {
        public static final int $stable = 0;
        @NotNull
        public static final JIGUANGStyle INSTANCE = new JIGUANGStyle();

        private JIGUANGStyle() {
        }
    }

    @StabilityInferred(parameters = 1)
    public static final class WeChatStyle implements LoginUIStyleBean {
        public static final int $stable = 0;
        @NotNull
        public static final WeChatStyle INSTANCE = new WeChatStyle();

        private WeChatStyle() {
        }
    }
}
