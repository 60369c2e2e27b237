// Stand-in for the Pangle short-drama SDK (DJX, not served): a content service that is not rebuilt here.
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

public interface IDJXWidget {
    Fragment getFragment();

    void destroy();

    void openDramaGallery();
}
