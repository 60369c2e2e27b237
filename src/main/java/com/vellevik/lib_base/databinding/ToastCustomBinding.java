/*
 * Binds the custom toast layout, a LinearLayout root with one TextView for the message. inflate
 * builds the view tree and delegates to bind, which locates tv_msg, casts the root and constructs
 * the binding. A missing tv_msg becomes a NullPointerException carrying its resource name.
 */
package com.vellevik.lib_base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellevik.lib_base.R;

/**
 * ViewBinding 类
 * 对应布局文件: toast_custom.xml
 */
public final class ToastCustomBinding implements ViewBinding {
  @NonNull
  public final LinearLayout root;

  /**
   * 文件: toast_custom.xml
   * TAG: tv_msg
   * 类型: TextView
   * 变量名: messageText
   */
  @NonNull
  public final TextView messageText;

  public ToastCustomBinding(@NonNull LinearLayout root, @NonNull TextView messageText) {
    this.root = root;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is created detached and without parent-derived layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toast_custom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastCustomBinding bind(@NonNull View rootView) {
    // 缺少必需的 View 时跳出，并按其 id 报错
    int id;
    missingId: {
      // id is assigned before the lookup so that the code after the block can resolve its name if
      // the break is taken.
      id = R.id.tv_msg;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      return new ToastCustomBinding((LinearLayout) rootView, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
