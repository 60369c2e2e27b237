/*
 * Stand-in for XXPermissions (com.github.getActivity:XXPermissions, served only by JitPack): the builder the
 * app calls to ask for runtime permissions. Permissions already held are answered at once; the others are
 * asked for through the activity's result registry, and the answer goes through the interceptor to the
 * callback as the library does (granted ones to onGranted, refused ones to onDenied).
 */
package com.hjq.permissions;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private IPermissionInterceptor interceptor;

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.requireActivity());
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public XXPermissions permission(List<String> permissions) {
        this.permissions.addAll(permissions);
        return this;
    }

    public XXPermissions interceptor(IPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        IPermissionInterceptor chosen = interceptor != null ? interceptor : new IPermissionInterceptor() { };
        PermissionLauncher.request(activity, new ArrayList<>(permissions), chosen, callback);
    }
}
