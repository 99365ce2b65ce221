/*
 * Inflates or wraps the item_video_header layout and exposes its root LinearLayout, one CheckBox
 * and two TextViews as typed final fields. Both inflate overloads pass the new view to bind, which
 * looks up the three children by ID. It either builds the binding or throws, naming the first ID
 * it does not find.
 */
package com.zalsanix.liverec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.liverec.R;

public final class ItemVideoHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbGroup;

  @NonNull
  public final TextView tvHeaderMeta;

  @NonNull
  public final TextView tvHeaderTitle;

  /**
   * Only bind calls this, and only after all three lookups succeeded, so none of the fields is
   * null.
   */
  private ItemVideoHeaderBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbGroup,
      @NonNull TextView tvHeaderMeta, @NonNull TextView tvHeaderTitle) {
    this.rootView = rootView;
    this.cbGroup = cbGroup;
    this.tvHeaderMeta = tvHeaderMeta;
    this.tvHeaderTitle = tvHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the header root is neither attached nor given layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the header's own root as the return value; attaching is a separate
    // addView that needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_video_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoHeaderBinding bind(@NonNull View rootView) {
    // Stops at the first required child view that is missing and reports its ID.
    int id;
    // id tracks the lookup in progress, so a break leaves the missing ID in it; cb_group is
    // checked first, so if it and tv_header_title are both absent the message names cb_group.
    missingId: {
      id = R.id.cb_group;
      CheckBox cbGroup = ViewBindings.findChildViewById(rootView, id);
      if (cbGroup == null) {
        break missingId;
      }

      id = R.id.tv_header_meta;
      TextView tvHeaderMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderMeta == null) {
        break missingId;
      }

      id = R.id.tv_header_title;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      return new ItemVideoHeaderBinding((LinearLayout) rootView, cbGroup, tvHeaderMeta,
          tvHeaderTitle);
    }
    // Only reached by a break; the exception text carries the resolved resource name of the
    // missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
