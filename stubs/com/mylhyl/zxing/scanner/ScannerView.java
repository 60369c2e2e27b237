// Stand-in for mylhyl's zxing camera scanner view (a JCenter-only library over the device camera,
// not served): a plain view with no camera preview. It keeps the completion listener and whether
// the host has it running (between onResume and onPause); there is no camera frame to decode, so
// the listener is never called from here.
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScannerView extends FrameLayout {
    private OnScannerCompletionListener listener;
    private boolean running;

    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void onResume() {
        running = true;
    }

    public void onPause() {
        running = false;
    }
}
