/*
 * Connects the activity_playlist_player layout to six typed fields for a video view, three buttons
 * and two text labels. inflate builds the tree and passes it to bind, which requires all six
 * views. The first view found missing raises a NullPointerException naming its id. The root must
 * be a FrameLayout.
 */
package com.zalsanix.liverec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.liverec.R;

/**
 * No field is nullable, so callers may use every view without null checks.
 */
public final class ActivityPlaylistPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnPrev;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPos;

  @NonNull
  public final VideoView vv;

  private ActivityPlaylistPlayerBinding(@NonNull FrameLayout rootView, @NonNull Button btnExit,
      @NonNull Button btnNext, @NonNull Button btnPrev, @NonNull TextView tvName,
      @NonNull TextView tvPos, @NonNull VideoView vv) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.tvName = tvName;
    this.tvPos = tvPos;
    this.vv = vv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaylistPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaylistPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout parameters. The explicit addView afterwards
    // attaches the root, and it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_playlist_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaylistPlayerBinding bind(@NonNull View rootView) {
    // Views are checked in turn; the first missing one leaves the block with its id.
    int id;
    // Unlike the main layout binding, this one has no optional views, so each lookup is followed
    // by a break on null.
    missingId: {
      id = R.id.btn_exit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btn_next;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_prev;
      Button btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_pos;
      TextView tvPos = ViewBindings.findChildViewById(rootView, id);
      if (tvPos == null) {
        break missingId;
      }

      id = R.id.vv;
      VideoView vv = ViewBindings.findChildViewById(rootView, id);
      if (vv == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout, otherwise ClassCastException is
      // thrown.
      return new ActivityPlaylistPlayerBinding((FrameLayout) rootView, btnExit, btnNext, btnPrev,
          tvName, tvPos, vv);
    }
    // Reached only by a break. For example, if tv_pos is absent, id is R.id.tv_pos and the message
    // ends with package:id/tv_pos.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
