/*
 * Binds the view_filing_number_info layout, a FrameLayout root around one TextView. The inflate
 * overloads inflate the layout and pass it to bind, which looks up tvFilingNumber. bind then
 * returns a binding holding both views, or throws a NullPointerException naming that id.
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
 * 对应布局文件: view_filing_number_info.xml
 */
public final class ViewFilingNumberInfoBinding implements ViewBinding {
  @NonNull
  public final FrameLayout root;

  /**
   * Bound from the tvFilingNumber id; nothing here sets its text, which stays as the layout
   * defines it.
   */
  @NonNull
  public final TextView filingNumberText;

  public ViewFilingNumberInfoBinding(@NonNull FrameLayout root,
      @NonNull TextView filingNumberText) {
    this.root = root;
    this.filingNumberText = filingNumberText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static ViewFilingNumberInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFilingNumberInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching, and addView attaches it only when attachToParent is
    // true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.view_filing_number_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFilingNumberInfoBinding bind(@NonNull View rootView) {
    // 缺少必需的 View 时跳出，并按其 id 报错
    int id;
    missingId: {
      id = R.id.tvFilingNumber;
      TextView filingNumberText = ViewBindings.findChildViewById(rootView, id);
      if (filingNumberText == null) {
        break missingId;
      }

      return new ViewFilingNumberInfoBinding((FrameLayout) rootView, filingNumberText);
    }
    // Reached only after the break; the message is built from the resource name of the
    // tvFilingNumber id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
