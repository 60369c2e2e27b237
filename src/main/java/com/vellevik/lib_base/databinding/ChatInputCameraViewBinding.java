/*
 * Binds the camera screen layout, a FrameLayout that stacks a video preview, photo image, focus
 * view, switch image and the custom CaptureLayout. Each inflate overload inflates the layout and
 * delegates to bind, which resolves all five children by id and returns a binding only when every
 * one is present. The CaptureLayout and FocusView fields use custom view classes, so the layout
 * must declare those exact types under their ids.
 */
package com.vellevik.lib_base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellevik.lib_base.R;
import com.vellevik.lib_base.camera.view.CaptureLayout;
import com.vellevik.lib_base.camera.view.FocusView;

/**
 * ViewBinding 类
 * 对应布局文件: chat_input_camera_view.xml
 */
public final class ChatInputCameraViewBinding implements ViewBinding {
  @NonNull
  public final FrameLayout root;

  /**
   * 文件: chat_input_camera_view.xml
   * TAG: capture_layout
   * 类型: CaptureLayout
   * 变量名: captureLayout
   */
  @NonNull
  public final CaptureLayout captureLayout;

  /**
   * 文件: chat_input_camera_view.xml
   * TAG: focus_view
   * 类型: FocusView
   * 变量名: focusView
   * 注释: 对焦View
   */
  @NonNull
  public final FocusView focusView;

  /**
   * Looked up under image_photo, and switchImage under image_switch. Because the field names and
   * ids differ, renaming an id means changing bind.
   */
  @NonNull
  public final ImageView photoImage;

  @NonNull
  public final ImageView switchImage;

  @NonNull
  public final VideoView videoPreview;

  public ChatInputCameraViewBinding(@NonNull FrameLayout root,
      @NonNull CaptureLayout captureLayout, @NonNull FocusView focusView,
      @NonNull ImageView photoImage, @NonNull ImageView switchImage,
      @NonNull VideoView videoPreview) {
    this.root = root;
    this.captureLayout = captureLayout;
    this.focusView = focusView;
    this.photoImage = photoImage;
    this.switchImage = switchImage;
    this.videoPreview = videoPreview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static ChatInputCameraViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatInputCameraViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate from attaching the view while still using parent to build its
    // layout parameters; attachment happens separately below.
    View root = inflater.inflate(R.layout.chat_input_camera_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatInputCameraViewBinding bind(@NonNull View rootView) {
    // 缺少任一必需的 View 时跳出，并按其 id 报错
    int id;
    // The five lookups run in the order capture_layout, focus_view, image_photo, image_switch,
    // video_preview. id is overwritten before each one, so when a lookup returns null the break
    // leaves id pointing at exactly that missing view.
    missingId: {
      id = R.id.capture_layout;
      CaptureLayout captureLayout = ViewBindings.findChildViewById(rootView, id);
      if (captureLayout == null) {
        break missingId;
      }

      id = R.id.focus_view;
      FocusView focusView = ViewBindings.findChildViewById(rootView, id);
      if (focusView == null) {
        break missingId;
      }

      id = R.id.image_photo;
      ImageView photoImage = ViewBindings.findChildViewById(rootView, id);
      if (photoImage == null) {
        break missingId;
      }

      id = R.id.image_switch;
      ImageView switchImage = ViewBindings.findChildViewById(rootView, id);
      if (switchImage == null) {
        break missingId;
      }

      id = R.id.video_preview;
      VideoView videoPreview = ViewBindings.findChildViewById(rootView, id);
      if (videoPreview == null) {
        break missingId;
      }

      return new ChatInputCameraViewBinding((FrameLayout) rootView, captureLayout, focusView,
          photoImage, switchImage, videoPreview);
    }
    // getResourceName turns the numeric id into a package:type/entry name, such as one ending in
    // id/video_preview, and the exception message carries that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
