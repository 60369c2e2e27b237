/*
 * Binds the loading dialog layout, a ConstraintLayout root with one TextView for the label.
 * inflate produces the view tree and bind checks for the tv_text child. bind then returns the
 * binding or throws a NullPointerException that names the absent id.
 */
package com.vellevik.lib_base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellevik.lib_base.R;

/**
 * ViewBinding 类
 * 对应布局文件: dialog_custom_loading.xml
 */
public final class DialogCustomLoadingBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  /**
   * 文件: dialog_custom_loading.xml
   * TAG: tv_text
   * 类型: TextView
   * 变量名: text
   * 注释: 文字
   */
  @NonNull
  public final TextView text;

  public DialogCustomLoadingBinding(@NonNull ConstraintLayout root, @NonNull TextView text) {
    this.root = root;
    this.text = text;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static DialogCustomLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // This form passes no parent, so the root gets no parent-derived layout parameters and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCustomLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never does the attaching; with attachToParent true, the caller must supply a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.dialog_custom_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCustomLoadingBinding bind(@NonNull View rootView) {
    // 缺少必需的 View 时跳出，并按其 id 报错
    int id;
    missingId: {
      id = R.id.tv_text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The root cast requires the layout root to be a ConstraintLayout; otherwise bind throws
      // ClassCastException instead of the missing-view error.
      return new DialogCustomLoadingBinding((ConstraintLayout) rootView, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
