/*
 * Maps the camera capture control bar layout, rooted in a RelativeLayout, onto six typed view
 * fields, including the custom CaptureButton. Callers inflate it through either inflate overload
 * or hand an existing view to bind; both routes end in bind, which fetches each child by id and
 * builds the binding. Fields are final and assigned once in the constructor, so a binding always
 * refers to the views of a single inflated tree.
 */
package com.vellevik.lib_base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellevik.lib_base.R;
import com.vellevik.lib_base.camera.view.CaptureButton;

/**
 * ViewBinding 类
 * 对应布局文件: chat_camera_capture_layout.xml
 */
public final class ChatCameraCaptureLayoutBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout root;

  /**
   * 返回
   */
  @NonNull
  public final ImageView backButton;

  /**
   * 取消
   */
  @NonNull
  public final ImageView cancelButton;

  /**
   * This is a custom view type: the view found under capture_btn must be a CaptureButton, or the
   * assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final CaptureButton captureButton;

  @NonNull
  public final FrameLayout confirmButton;

  @NonNull
  public final ImageView selectImageButton;

  @NonNull
  public final TextView textTips;

  public ChatCameraCaptureLayoutBinding(@NonNull RelativeLayout root,
      @NonNull ImageView backButton, @NonNull ImageView cancelButton,
      @NonNull CaptureButton captureButton, @NonNull FrameLayout confirmButton,
      @NonNull ImageView selectImageButton, @NonNull TextView textTips) {
    this.root = root;
    this.backButton = backButton;
    this.cancelButton = cancelButton;
    this.captureButton = captureButton;
    this.confirmButton = confirmButton;
    this.selectImageButton = selectImageButton;
    this.textTips = textTips;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static ChatCameraCaptureLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatCameraCaptureLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent for its layout parameters but never attached here;
    // addView handles that only when attachToParent is true.
    View root = inflater.inflate(R.layout.chat_camera_capture_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatCameraCaptureLayoutBinding bind(@NonNull View rootView) {
    // 缺少任一必需的 View 时跳出，并按其 id 报错
    int id;
    missingId: {
      // Lookups run in field order, and the first null breaks out with id still set to that view's
      // id. For example, if back_btn exists but cancel_btn does not, the block exits after the
      // second lookup and the message names cancel_btn.
      id = R.id.back_btn;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.cancel_btn;
      ImageView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.capture_btn;
      CaptureButton captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.confirm_btn;
      FrameLayout confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.select_image_btn;
      ImageView selectImageButton = ViewBindings.findChildViewById(rootView, id);
      if (selectImageButton == null) {
        break missingId;
      }

      id = R.id.text_tips;
      TextView textTips = ViewBindings.findChildViewById(rootView, id);
      if (textTips == null) {
        break missingId;
      }

      // Casting rootView assumes the layout root is a RelativeLayout; calling bind on another root
      // type throws ClassCastException.
      return new ChatCameraCaptureLayoutBinding((RelativeLayout) rootView, backButton, cancelButton,
          captureButton, confirmButton, selectImageButton, textTips);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
