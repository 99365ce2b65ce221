/*
 * Inflates or wraps the activity_video_list layout and exposes its root LinearLayout plus sixteen
 * child views as typed final fields, so callers reach each control without their own findViewById
 * calls and casts. Both inflate overloads end in bind, which is the only place the private
 * constructor is called. bind looks up every child by ID in a fixed order. It either returns a
 * binding whose fields are all non-null or throws, naming the first ID it could not find. A
 * binding holds no other state and does not change after construction.
 */
package com.zalsanix.liverec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.liverec.R;

public final class ActivityVideoListBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to LinearLayout; getRoot returns this same object, so it is the
   * view a caller attaches to a window or parent.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAll;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnDel;

  @NonNull
  public final TextView btnFCode;

  @NonNull
  public final TextView btnFCourt;

  @NonNull
  public final TextView btnFDate;

  @NonNull
  public final TextView btnFReset;

  @NonNull
  public final TextView btnFVenue;

  @NonNull
  public final Button btnPlayAll;

  @NonNull
  public final Button btnUp;

  @NonNull
  public final CheckBox cbOnlyNew;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvSel;

  @NonNull
  public final TextView tvStat;

  private ActivityVideoListBinding(@NonNull LinearLayout rootView, @NonNull Button btnAll,
      @NonNull Button btnBack, @NonNull Button btnDel, @NonNull TextView btnFCode,
      @NonNull TextView btnFCourt, @NonNull TextView btnFDate, @NonNull TextView btnFReset,
      @NonNull TextView btnFVenue, @NonNull Button btnPlayAll, @NonNull Button btnUp,
      @NonNull CheckBox cbOnlyNew, @NonNull TextView empty, @NonNull ListView list,
      @NonNull TextView tvCount, @NonNull TextView tvSel, @NonNull TextView tvStat) {
    this.rootView = rootView;
    this.btnAll = btnAll;
    this.btnBack = btnBack;
    this.btnDel = btnDel;
    this.btnFCode = btnFCode;
    this.btnFCourt = btnFCourt;
    this.btnFDate = btnFDate;
    this.btnFReset = btnFReset;
    this.btnFVenue = btnFVenue;
    this.btnPlayAll = btnPlayAll;
    this.btnUp = btnUp;
    this.cbOnlyNew = cbOnlyNew;
    this.empty = empty;
    this.list = list;
    this.tvCount = tvCount;
    this.tvSel = tvSel;
    this.tvStat = tvStat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoListBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout parameters are not resolved against any container
    // and the root is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so inflate returns the layout's own
    // root rather than the parent; a non-null parent is still used to build the root's layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_video_list, parent, false);
    // Attaching is done by hand afterwards, so when attachToParent is true the parent must be
    // non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoListBinding bind(@NonNull View rootView) {
    // Stops at the first required child view that is missing and reports its ID.
    int id;
    // id is reassigned before each lookup, so when a null result breaks out of the labelled block
    // it still holds the ID that failed. Lookup order decides which ID is reported if several are
    // absent: with both btn_del and list missing, btn_del is reported because it is checked third
    // and list thirteenth.
    missingId: {
      id = R.id.btn_all;
      // findChildViewById searches the views below rootView, not rootView itself; a view with this
      // ID that is not a Button would fail the cast made by this assignment.
      Button btnAll = ViewBindings.findChildViewById(rootView, id);
      if (btnAll == null) {
        break missingId;
      }

      id = R.id.btn_back;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_del;
      Button btnDel = ViewBindings.findChildViewById(rootView, id);
      if (btnDel == null) {
        break missingId;
      }

      id = R.id.btn_f_code;
      TextView btnFCode = ViewBindings.findChildViewById(rootView, id);
      if (btnFCode == null) {
        break missingId;
      }

      id = R.id.btn_f_court;
      TextView btnFCourt = ViewBindings.findChildViewById(rootView, id);
      if (btnFCourt == null) {
        break missingId;
      }

      id = R.id.btn_f_date;
      TextView btnFDate = ViewBindings.findChildViewById(rootView, id);
      if (btnFDate == null) {
        break missingId;
      }

      id = R.id.btn_f_reset;
      TextView btnFReset = ViewBindings.findChildViewById(rootView, id);
      if (btnFReset == null) {
        break missingId;
      }

      id = R.id.btn_f_venue;
      TextView btnFVenue = ViewBindings.findChildViewById(rootView, id);
      if (btnFVenue == null) {
        break missingId;
      }

      id = R.id.btn_play_all;
      Button btnPlayAll = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayAll == null) {
        break missingId;
      }

      id = R.id.btn_up;
      Button btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.cb_only_new;
      CheckBox cbOnlyNew = ViewBindings.findChildViewById(rootView, id);
      if (cbOnlyNew == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.tv_count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_sel;
      TextView tvSel = ViewBindings.findChildViewById(rootView, id);
      if (tvSel == null) {
        break missingId;
      }

      id = R.id.tv_stat;
      TextView tvStat = ViewBindings.findChildViewById(rootView, id);
      if (tvStat == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other view type throws
      // ClassCastException here even though all children were found.
      return new ActivityVideoListBinding((LinearLayout) rootView, btnAll, btnBack, btnDel,
          btnFCode, btnFCourt, btnFDate, btnFReset, btnFVenue, btnPlayAll, btnUp, cbOnlyNew, empty,
          list, tvCount, tvSel, tvStat);
    }
    // Reached only by a break; getResourceName turns the numeric ID into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
