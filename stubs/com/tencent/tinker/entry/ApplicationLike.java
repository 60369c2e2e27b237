// Stand-in for Tencent's Tinker hot-patch library (not served): the application delegate Tinker loads.
package com.tencent.tinker.entry;

import android.app.Application;

public class ApplicationLike {
    private final Application application;

    public ApplicationLike(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
