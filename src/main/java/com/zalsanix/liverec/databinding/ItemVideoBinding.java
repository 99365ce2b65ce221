/*
 * Inflates or wraps the item_video layout and exposes its root LinearLayout with five child views
 * as typed final fields. Both inflate overloads end in bind, the only caller of the private
 * constructor. bind finds each child by ID in a fixed order. It either returns a binding with all
 * fields non-null or throws for the first ID it cannot find.
 */
package com.zalsanix.liverec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.liverec.R;

public final class ItemVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnReup;

  @NonNull
  public final CheckBox cbSel;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvUpload;

  /**
   * Private; bind calls it only after all five lookups returned views, which keeps every field
   * non-null.
   */
  private ItemVideoBinding(@NonNull LinearLayout rootView, @NonNull Button btnReup,
      @NonNull CheckBox cbSel, @NonNull TextView tvMeta, @NonNull TextView tvName,
      @NonNull TextView tvUpload) {
    this.rootView = rootView;
    this.btnReup = btnReup;
    this.cbSel = cbSel;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
    this.tvUpload = tvUpload;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes this return the item's own root rather than the parent; a non-null
    // parent still supplies layout parameters, and attaching is done separately below.
    View root = inflater.inflate(R.layout.item_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoBinding bind(@NonNull View rootView) {
    // Stops at the first required child view that is missing and reports its ID.
    int id;
    // id is set before each lookup so that, after a break, it names the view that was missing.
    // With tv_name absent, btn_reup, cb_sel and tv_meta are found, the fourth lookup breaks, and
    // the exception names tv_name.
    missingId: {
      id = R.id.btn_reup;
      Button btnReup = ViewBindings.findChildViewById(rootView, id);
      if (btnReup == null) {
        break missingId;
      }

      id = R.id.cb_sel;
      CheckBox cbSel = ViewBindings.findChildViewById(rootView, id);
      if (cbSel == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_upload;
      TextView tvUpload = ViewBindings.findChildViewById(rootView, id);
      if (tvUpload == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; otherwise a ClassCastException is
      // thrown even though every child was found.
      return new ItemVideoBinding((LinearLayout) rootView, btnReup, cbSel, tvMeta, tvName,
          tvUpload);
    }
    // Reached only by a break; getResourceName converts the numeric ID into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
