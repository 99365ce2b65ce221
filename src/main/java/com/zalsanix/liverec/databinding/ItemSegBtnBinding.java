/*
 * Binds the item_seg_btn layout, whose root is a single Button with no children to look up, so the
 * binding holds only that Button. inflate creates the layout and hands it to bind, which wraps the
 * given view after a null check.
 */
package com.zalsanix.liverec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalsanix.liverec.R;

public final class ItemSegBtnBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  private ItemSegBtnBinding(@NonNull Button rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSegBtnBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: the Button gets no layout parameters from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSegBtnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_seg_btn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSegBtnBinding bind(@NonNull View rootView) {
    // Checked explicitly because the @NonNull annotation does not stop a null being passed at
    // runtime.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view is not a Button.
    return new ItemSegBtnBinding((Button) rootView);
  }
}
