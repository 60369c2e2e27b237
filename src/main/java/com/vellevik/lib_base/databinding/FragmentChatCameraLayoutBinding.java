/*
 * Binds the camera fragment layout, a LinearLayout root that hosts the custom CameraView. Both
 * inflate overloads finish in bind, which finds the camera_view child by id, casts the root and
 * returns the binding. If camera_view is absent, bind throws a NullPointerException naming it.
 */
package com.vellevik.lib_base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellevik.lib_base.R;
import com.vellevik.lib_base.camera.view.CameraView;

/**
 * ViewBinding 类
 * 对应布局文件: fragment_chat_camera_layout.xml
 */
public final class FragmentChatCameraLayoutBinding implements ViewBinding {
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final CameraView cameraView;

  public FragmentChatCameraLayoutBinding(@NonNull LinearLayout root,
      @NonNull CameraView cameraView) {
    this.root = root;
    this.cameraView = cameraView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentChatCameraLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatCameraLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so the view is attached only through the addView call
    // below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_chat_camera_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatCameraLayoutBinding bind(@NonNull View rootView) {
    // 缺少必需的 View 时跳出，并按其 id 报错
    int id;
    missingId: {
      id = R.id.camera_view;
      // The result must be a CameraView; a different view class under camera_view throws
      // ClassCastException on assignment instead of reaching the null check.
      CameraView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      return new FragmentChatCameraLayoutBinding((LinearLayout) rootView, cameraView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
