/*
 * Binds the message dialog layout: a ConstraintLayout root holding title, content, OK and cancel
 * TextViews plus a plain View under btn_center_line. The inflate overloads inflate the layout and
 * hand it to bind, which resolves each child in turn and builds the binding. The container field
 * is not a separate child: bind sets it to the root itself, so root and container refer to the
 * same object.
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
 * 对应布局文件: dialog_msg.xml
 */
public final class DialogMsgBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  /**
   * 文件: dialog_msg.xml
   * TAG: btn_center_line
   * 类型: View
   * 变量名: centerLine
   */
  @NonNull
  public final View centerLine;

  /**
   * This is the same object as root, because bind casts rootView for both. It therefore needs no
   * lookup and can never be the missing view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView cancelText;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final TextView okText;

  @NonNull
  public final TextView titleText;

  public DialogMsgBinding(@NonNull ConstraintLayout root, @NonNull View centerLine,
      @NonNull ConstraintLayout container, @NonNull TextView cancelText,
      @NonNull TextView contentText, @NonNull TextView okText, @NonNull TextView titleText) {
    this.root = root;
    this.centerLine = centerLine;
    this.container = container;
    this.cancelText = cancelText;
    this.contentText = contentText;
    this.okText = okText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static DialogMsgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMsgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached, with parent used only for layout parameters, and addView
    // attaches it when requested; parent must be non-null in that case.
    View root = inflater.inflate(R.layout.dialog_msg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMsgBinding bind(@NonNull View rootView) {
    // 缺少任一必需的 View 时跳出，并按其 id 报错
    int id;
    missingId: {
      // centerLine is typed as plain View, so any view type under btn_center_line satisfies the
      // lookup.
      id = R.id.btn_center_line;
      View centerLine = ViewBindings.findChildViewById(rootView, id);
      if (centerLine == null) {
        break missingId;
      }

      // Taken from rootView directly rather than by id, so this step cannot break out; a root that
      // is not a ConstraintLayout fails here with ClassCastException.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.tvCancel;
      TextView cancelText = ViewBindings.findChildViewById(rootView, id);
      if (cancelText == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      id = R.id.tvOk;
      TextView okText = ViewBindings.findChildViewById(rootView, id);
      if (okText == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new DialogMsgBinding((ConstraintLayout) rootView, centerLine, container, cancelText,
          contentText, okText, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
