/*
 * Stand-in for uCrop's request builder (LuckSiege's uCrop fork, not served by the registries here), with the
 * members ImageFileCropEngine calls. It gathers the source and destination Uris, the list of images to crop and
 * the options into an intent for the library's crop screen and starts it for a result; the crop screen itself is
 * not rebuilt.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

public class UCrop {
    private static final String PREFIX = "com.yalantis.ucrop.";
    public static final String EXTRA_INPUT_URI = PREFIX + "InputUri";
    public static final String EXTRA_OUTPUT_URI = PREFIX + "OutputUri";
    /** The paths of the images of a multiple crop. */
    public static final String EXTRA_DATA_SOURCE = PREFIX + "DataSource";
    /** The crop screen the intent names. */
    public static final String CROP_ACTIVITY = PREFIX + "UCropActivity";

    private final Bundle bundle = new Bundle();

    private UCrop(Uri source, Uri destination) {
        bundle.putParcelable(EXTRA_INPUT_URI, source);
        bundle.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination, ArrayList<String> dataSource) {
        UCrop uCrop = new UCrop(source, destination);
        uCrop.bundle.putStringArrayList(EXTRA_DATA_SOURCE, dataSource);
        return uCrop;
    }

    public UCrop withOptions(Options options) {
        bundle.putAll(options.getOptionBundle());
        return this;
    }

    public void start(Context context, Fragment fragment, int requestCode) {
        // This always names UCropActivity, even when the data source holds several paths, whereas
        // LuckSiege's uCrop opens its multiple-crop screen for more than one image.
        Intent intent = new Intent().setClassName(context, CROP_ACTIVITY).putExtras(bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    /** Crop settings, kept in a Bundle under the keys "com.yalantis.ucrop.<Name>". */
    public static class Options {
        private final Bundle bundle = new Bundle();

        public Bundle getOptionBundle() {
            return bundle;
        }

        public void setCropOutputPathDir(String dir) {
            bundle.putString(PREFIX + "CropOutputDir", dir);
        }

        public void setCropOutputFileName(String fileName) {
            bundle.putString(PREFIX + "CropOutputFileName", fileName);
        }

        public void setSkipCropMimeType(String... mimeTypes) {
            bundle.putStringArrayList(PREFIX + "SkipCropMimeType", new ArrayList<>(Arrays.asList(mimeTypes)));
        }

        public void isForbidCropGifWebp(boolean forbid) {
            bundle.putBoolean(PREFIX + "ForbidCropGifWebp", forbid);
        }

        public void isCropDragSmoothToCenter(boolean smooth) {
            bundle.putBoolean(PREFIX + "DragSmoothToCenter", smooth);
        }

        public void isForbidSkipMultipleCrop(boolean forbid) {
            bundle.putBoolean(PREFIX + "ForbidSkipCrop", forbid);
        }

        public void setCircleDimmedLayer(boolean circle) {
            bundle.putBoolean(PREFIX + "CircleDimmedLayer", circle);
        }

        public void setHideBottomControls(boolean hide) {
            bundle.putBoolean(PREFIX + "HideBottomControls", hide);
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
            bundle.putBoolean(PREFIX + "FreeStyleCrop", enabled);
        }

        public void setShowCropFrame(boolean show) {
            bundle.putBoolean(PREFIX + "ShowCropFrame", show);
        }

        public void setShowCropGrid(boolean show) {
            bundle.putBoolean(PREFIX + "ShowCropGrid", show);
        }

        public void setMaxScaleMultiplier(float multiplier) {
            bundle.putFloat(PREFIX + "MaxScaleMultiplier", multiplier);
        }

        public void isDarkStatusBarBlack(boolean black) {
            bundle.putBoolean(PREFIX + "isDarkStatusBarBlack", black);
        }

        public void setCompressionQuality(int quality) {
            bundle.putInt(PREFIX + "CompressionQuality", quality);
        }

        public void setStatusBarColor(int color) {
            bundle.putInt(PREFIX + "StatusBarColor", color);
        }

        public void setToolbarColor(int color) {
            bundle.putInt(PREFIX + "ToolbarColor", color);
        }

        public void setToolbarWidgetColor(int color) {
            bundle.putInt(PREFIX + "UcropToolbarWidgetColor", color);
        }

        public void setAllowedGestures(int scale, int rotate, int aspectRatio) {
            bundle.putIntArray(PREFIX + "AllowedGestures", new int[]{scale, rotate, aspectRatio});
        }
    }
}
