/*
 * Declares what a placeholder view must answer: a point hit test, loading, image, empty and text
 * displays, and setters for status, error code and tip.
 */
package app.ui.tip;

import android.graphics.Bitmap;

public interface PlaceholderView {


    boolean isPointInside(float x, float y);

    void showLoading();

    void setStatus(int status);

    void showImage(Bitmap bitmap,boolean isLoading);

    void setErrorCode(int errorCode );

    void showEmpty();

    void showText(String textContent);

    void setTip(String tip);
}
