/*
 * Holds the views of the permission description popup layout: a FrameLayout root and the TextView
 * that shows the permission explanation. Inflation goes through the three-argument inflate and
 * then bind. bind is the single point that checks the required view exists and casts the root.
 */
package com.vellevik.lib_base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellevik.lib_base.R;

/**
 * ViewBinding 类
 * 对应布局文件: base_permission_description_popup.xml
 */
public final class BasePermissionDescriptionPopupBinding implements ViewBinding {
  @NonNull
  public final FrameLayout root;

  /**
   * 文件: base_permission_description_popup.xml
   * TAG: tv_permission_description_message
   * 类型: TextView
   * 变量名: messageText
   * 注释: 权限说明内容
   */
  @NonNull
  public final TextView messageText;

  public BasePermissionDescriptionPopupBinding(@NonNull FrameLayout root,
      @NonNull TextView messageText) {
    this.root = root;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static BasePermissionDescriptionPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BasePermissionDescriptionPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and added to parent only on request; with attachToParent true,
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.base_permission_description_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BasePermissionDescriptionPopupBinding bind(@NonNull View rootView) {
    // 缺少必需的 View 时跳出，并按其 id 报错
    int id;
    // The labeled block lets a failed lookup jump past the constructor call. id still holds the
    // last looked-up id, here tv_permission_description_message, so the exception names it, e.g.
    // with a message ending in id/tv_permission_description_message.
    missingId: {
      id = R.id.tv_permission_description_message;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      return new BasePermissionDescriptionPopupBinding((FrameLayout) rootView, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
