/*
 * Answers a device-brand question from Build.MANUFACTURER alone, through one static method on a
 * singleton holder.
 */
package com.norvovia.utils;

import android.os.Build;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

@StabilityInferred(parameters = 1)
public final class DeviceOsUtils {
    public static final int $stable = 0;
    @NotNull
    public static final DeviceOsUtils INSTANCE = new DeviceOsUtils();

    private DeviceOsUtils() {}

    /**
     * 仅按制造商（忽略大小写与首尾空白）判断是否为华为设备
     */
    public static boolean isHuaweiNonPureHarmonyOs() {
        String manufacturer = Build.MANUFACTURER;
        // A null manufacturer becomes empty and yields false; ' HUAWEI ' is trimmed and matches
        // case-insensitively, yielding true.
        return StringsKt.equals(StringsKt.trim(manufacturer == null ? "" : manufacturer).toString(), "huawei", true);
    }
}
