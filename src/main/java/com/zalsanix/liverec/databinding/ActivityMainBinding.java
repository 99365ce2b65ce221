/*
 * Connects the activity_main layout to typed fields. Both inflate overloads build the view tree
 * and pass its root to bind, which looks up each child id once, in a fixed order, and hands the
 * results to the private constructor. A view the layout may lack ends up as a null field. A
 * missing required view stops binding with a NullPointerException that names its resource. The
 * root itself must be a LinearLayout, because bind casts it to one.
 */
package com.zalsanix.liverec.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.liverec.R;

/**
 * Instances can only come from inflate or bind, since the constructor is private, and all fields
 * are final. A binding therefore keeps the exact views that bind found and never looks them up
 * again.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the view that was passed to bind and is returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @Nullable
  public final TextView btnDrawerLabel;

  @Nullable
  public final LinearLayout btnDrawerToggle;

  @NonNull
  public final TextView btnExit;

  @Nullable
  public final TextView btnLandLabel;

  @Nullable
  public final LinearLayout btnLandToggle;

  @NonNull
  public final TextView btnOffResume;

  /**
   * Typed as Button, unlike most controls here, which are TextView. The view with id btn_open_set
   * must therefore be a Button or a subclass, or the assignment in bind fails with
   * ClassCastException.
   */
  @NonNull
  public final Button btnOpenSet;

  @NonNull
  public final TextView btnPhoto;

  @NonNull
  public final TextView btnPvDim;

  @NonNull
  public final TextView btnPvOff;

  @NonNull
  public final TextView btnPvOn;

  @NonNull
  public final TextView btnPvRot;

  @NonNull
  public final TextView btnRegRoom;

  @NonNull
  public final TextView btnStart;

  @NonNull
  public final TextView btnStop;

  @NonNull
  public final Button btnUpdate;

  /**
   * Declared as a plain View, so any widget type with id dot binds here.
   */
  @NonNull
  public final View dot;

  @NonNull
  public final EditText etRoomNo;

  @Nullable
  public final LinearLayout llBar;

  @Nullable
  public final LinearLayout llDrawer;

  @Nullable
  public final LinearLayout llLandPanel;

  /**
   * Typed FrameLayout despite its prefix, so the view with id ll_legacy must be a FrameLayout or a
   * subclass of it.
   */
  @NonNull
  public final FrameLayout llLegacy;

  @NonNull
  public final LinearLayout llMatch;

  @NonNull
  public final LinearLayout llPrevmode;

  @NonNull
  public final LinearLayout llScore;

  @Nullable
  public final LinearLayout llSide;

  @NonNull
  public final LinearLayout llTop;

  /**
   * The view found under id preview must be a TextureView, or binding fails with a cast error.
   */
  @NonNull
  public final TextureView preview;

  @NonNull
  public final FrameLayout previewArea;

  @NonNull
  public final LinearLayout screenOff;

  @Nullable
  public final View scrim;

  @NonNull
  public final TextView tvBat;

  @NonNull
  public final TextView tvDir;

  @NonNull
  public final TextView tvEncode;

  @NonNull
  public final TextView tvLiveState;

  @NonNull
  public final TextView tvMatchState;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvOffBig;

  @NonNull
  public final TextView tvOffHint;

  @NonNull
  public final TextView tvOffScore;

  @NonNull
  public final TextView tvOffState;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvSession;

  @NonNull
  public final TextView tvStartLabel;

  @NonNull
  public final TextView tvStat;

  @NonNull
  public final TextView tvStopLabel;

  @NonNull
  public final TextView tvTeams;

  @NonNull
  public final TextView tvTimer;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @Nullable TextView btnDrawerLabel,
      @Nullable LinearLayout btnDrawerToggle, @NonNull TextView btnExit,
      @Nullable TextView btnLandLabel, @Nullable LinearLayout btnLandToggle,
      @NonNull TextView btnOffResume, @NonNull Button btnOpenSet, @NonNull TextView btnPhoto,
      @NonNull TextView btnPvDim, @NonNull TextView btnPvOff, @NonNull TextView btnPvOn,
      @NonNull TextView btnPvRot, @NonNull TextView btnRegRoom, @NonNull TextView btnStart,
      @NonNull TextView btnStop, @NonNull Button btnUpdate, @NonNull View dot,
      @NonNull EditText etRoomNo, @Nullable LinearLayout llBar, @Nullable LinearLayout llDrawer,
      @Nullable LinearLayout llLandPanel, @NonNull FrameLayout llLegacy,
      @NonNull LinearLayout llMatch, @NonNull LinearLayout llPrevmode, @NonNull LinearLayout llScore,
      @Nullable LinearLayout llSide, @NonNull LinearLayout llTop, @NonNull TextureView preview,
      @NonNull FrameLayout previewArea, @NonNull LinearLayout screenOff, @Nullable View scrim,
      @NonNull TextView tvBat, @NonNull TextView tvDir, @NonNull TextView tvEncode,
      @NonNull TextView tvLiveState, @NonNull TextView tvMatchState, @NonNull TextView tvMsg,
      @NonNull TextView tvOffBig, @NonNull TextView tvOffHint, @NonNull TextView tvOffScore,
      @NonNull TextView tvOffState, @NonNull TextView tvScore, @NonNull TextView tvSession,
      @NonNull TextView tvStartLabel, @NonNull TextView tvStat, @NonNull TextView tvStopLabel,
      @NonNull TextView tvTeams, @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.btnDrawerLabel = btnDrawerLabel;
    this.btnDrawerToggle = btnDrawerToggle;
    this.btnExit = btnExit;
    this.btnLandLabel = btnLandLabel;
    this.btnLandToggle = btnLandToggle;
    this.btnOffResume = btnOffResume;
    this.btnOpenSet = btnOpenSet;
    this.btnPhoto = btnPhoto;
    this.btnPvDim = btnPvDim;
    this.btnPvOff = btnPvOff;
    this.btnPvOn = btnPvOn;
    this.btnPvRot = btnPvRot;
    this.btnRegRoom = btnRegRoom;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.btnUpdate = btnUpdate;
    this.dot = dot;
    this.etRoomNo = etRoomNo;
    this.llBar = llBar;
    this.llDrawer = llDrawer;
    this.llLandPanel = llLandPanel;
    this.llLegacy = llLegacy;
    this.llMatch = llMatch;
    this.llPrevmode = llPrevmode;
    this.llScore = llScore;
    this.llSide = llSide;
    this.llTop = llTop;
    this.preview = preview;
    this.previewArea = previewArea;
    this.screenOff = screenOff;
    this.scrim = scrim;
    this.tvBat = tvBat;
    this.tvDir = tvDir;
    this.tvEncode = tvEncode;
    this.tvLiveState = tvLiveState;
    this.tvMatchState = tvMatchState;
    this.tvMsg = tvMsg;
    this.tvOffBig = tvOffBig;
    this.tvOffHint = tvOffHint;
    this.tvOffScore = tvOffScore;
    this.tvOffState = tvOffState;
    this.tvScore = tvScore;
    this.tvSession = tvSession;
    this.tvStartLabel = tvStartLabel;
    this.tvStat = tvStat;
    this.tvStopLabel = tvStopLabel;
    this.tvTeams = tvTeams;
    this.tvTimer = tvTimer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object bind received, cast to LinearLayout, so callers get the top of the
    // inflated tree.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching. Any layout parameters the layout's root declares
    // are then not resolved against a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed in so the inflater can create matching layout parameters, while false
    // keeps it from attaching. That way inflate returns the layout root rather than the parent,
    // which is what bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws
    // NullPointerException. Adding happens before bind, so a missing view throws with the root
    // already attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the top of an activity_main tree. Lookups run in the order written,
   * and the first required view that comes back null decides the exception. Otherwise it returns a
   * binding in which every required view is present.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Required views are checked in turn; the first missing one leaves the block with its id.
    // Views absent from some layout variants are passed on as null.
    int id;
    // A normal exit from this labelled block happens only through the return at its end. Every
    // break jumps to the exception code after it, with id still set.
    missingId: {
      id = R.id.btn_drawer_label;
      // findChildViewById returns null when no view with this id is found under rootView. No check
      // follows, so the field may stay null.
      TextView btnDrawerLabel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_drawer_toggle;
      LinearLayout btnDrawerToggle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_exit;
      TextView btnExit = ViewBindings.findChildViewById(rootView, id);
      // First required check. If btn_exit is missing, the later lookups never run and id keeps the
      // value R.id.btn_exit.
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btn_land_label;
      TextView btnLandLabel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_land_toggle;
      LinearLayout btnLandToggle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_off_resume;
      TextView btnOffResume = ViewBindings.findChildViewById(rootView, id);
      if (btnOffResume == null) {
        break missingId;
      }

      id = R.id.btn_open_set;
      Button btnOpenSet = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSet == null) {
        break missingId;
      }

      id = R.id.btn_photo;
      TextView btnPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoto == null) {
        break missingId;
      }

      id = R.id.btn_pv_dim;
      TextView btnPvDim = ViewBindings.findChildViewById(rootView, id);
      if (btnPvDim == null) {
        break missingId;
      }

      id = R.id.btn_pv_off;
      TextView btnPvOff = ViewBindings.findChildViewById(rootView, id);
      if (btnPvOff == null) {
        break missingId;
      }

      id = R.id.btn_pv_on;
      TextView btnPvOn = ViewBindings.findChildViewById(rootView, id);
      if (btnPvOn == null) {
        break missingId;
      }

      id = R.id.btn_pv_rot;
      TextView btnPvRot = ViewBindings.findChildViewById(rootView, id);
      if (btnPvRot == null) {
        break missingId;
      }

      id = R.id.btn_reg_room;
      TextView btnRegRoom = ViewBindings.findChildViewById(rootView, id);
      if (btnRegRoom == null) {
        break missingId;
      }

      id = R.id.btn_start;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      TextView btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.btn_update;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.dot;
      View dot = ViewBindings.findChildViewById(rootView, id);
      if (dot == null) {
        break missingId;
      }

      id = R.id.et_room_no;
      EditText etRoomNo = ViewBindings.findChildViewById(rootView, id);
      if (etRoomNo == null) {
        break missingId;
      }

      // ll_bar is optional, like ll_drawer, ll_land_panel and ll_side below, so no break follows
      // any of these lookups.
      id = R.id.ll_bar;
      LinearLayout llBar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ll_drawer;
      LinearLayout llDrawer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ll_land_panel;
      LinearLayout llLandPanel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ll_legacy;
      FrameLayout llLegacy = ViewBindings.findChildViewById(rootView, id);
      if (llLegacy == null) {
        break missingId;
      }

      id = R.id.ll_match;
      LinearLayout llMatch = ViewBindings.findChildViewById(rootView, id);
      if (llMatch == null) {
        break missingId;
      }

      id = R.id.ll_prevmode;
      LinearLayout llPrevmode = ViewBindings.findChildViewById(rootView, id);
      if (llPrevmode == null) {
        break missingId;
      }

      id = R.id.ll_score;
      LinearLayout llScore = ViewBindings.findChildViewById(rootView, id);
      if (llScore == null) {
        break missingId;
      }

      id = R.id.ll_side;
      LinearLayout llSide = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ll_top;
      LinearLayout llTop = ViewBindings.findChildViewById(rootView, id);
      if (llTop == null) {
        break missingId;
      }

      id = R.id.preview;
      TextureView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.preview_area;
      FrameLayout previewArea = ViewBindings.findChildViewById(rootView, id);
      if (previewArea == null) {
        break missingId;
      }

      id = R.id.screen_off;
      LinearLayout screenOff = ViewBindings.findChildViewById(rootView, id);
      if (screenOff == null) {
        break missingId;
      }

      // scrim is the last optional lookup. Every lookup from tv_bat to tv_timer is required.
      id = R.id.scrim;
      View scrim = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_bat;
      TextView tvBat = ViewBindings.findChildViewById(rootView, id);
      if (tvBat == null) {
        break missingId;
      }

      id = R.id.tv_dir;
      TextView tvDir = ViewBindings.findChildViewById(rootView, id);
      if (tvDir == null) {
        break missingId;
      }

      id = R.id.tv_encode;
      TextView tvEncode = ViewBindings.findChildViewById(rootView, id);
      if (tvEncode == null) {
        break missingId;
      }

      id = R.id.tv_live_state;
      TextView tvLiveState = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveState == null) {
        break missingId;
      }

      id = R.id.tv_match_state;
      TextView tvMatchState = ViewBindings.findChildViewById(rootView, id);
      if (tvMatchState == null) {
        break missingId;
      }

      id = R.id.tv_msg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.tv_off_big;
      TextView tvOffBig = ViewBindings.findChildViewById(rootView, id);
      if (tvOffBig == null) {
        break missingId;
      }

      id = R.id.tv_off_hint;
      TextView tvOffHint = ViewBindings.findChildViewById(rootView, id);
      if (tvOffHint == null) {
        break missingId;
      }

      id = R.id.tv_off_score;
      TextView tvOffScore = ViewBindings.findChildViewById(rootView, id);
      if (tvOffScore == null) {
        break missingId;
      }

      id = R.id.tv_off_state;
      TextView tvOffState = ViewBindings.findChildViewById(rootView, id);
      if (tvOffState == null) {
        break missingId;
      }

      id = R.id.tv_score;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tv_session;
      TextView tvSession = ViewBindings.findChildViewById(rootView, id);
      if (tvSession == null) {
        break missingId;
      }

      id = R.id.tv_start_label;
      TextView tvStartLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvStartLabel == null) {
        break missingId;
      }

      id = R.id.tv_stat;
      TextView tvStat = ViewBindings.findChildViewById(rootView, id);
      if (tvStat == null) {
        break missingId;
      }

      id = R.id.tv_stop_label;
      TextView tvStopLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvStopLabel == null) {
        break missingId;
      }

      id = R.id.tv_teams;
      TextView tvTeams = ViewBindings.findChildViewById(rootView, id);
      if (tvTeams == null) {
        break missingId;
      }

      id = R.id.tv_timer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      // Reached only when all required lookups succeeded. Casting rootView throws
      // ClassCastException if the root is not a LinearLayout, even when every child view was
      // found.
      return new ActivityMainBinding((LinearLayout) rootView, btnDrawerLabel, btnDrawerToggle,
          btnExit, btnLandLabel, btnLandToggle, btnOffResume, btnOpenSet, btnPhoto, btnPvDim,
          btnPvOff, btnPvOn, btnPvRot, btnRegRoom, btnStart, btnStop, btnUpdate, dot, etRoomNo,
          llBar, llDrawer, llLandPanel, llLegacy, llMatch, llPrevmode, llScore, llSide, llTop,
          preview, previewArea, screenOff, scrim, tvBat, tvDir, tvEncode, tvLiveState, tvMatchState,
          tvMsg, tvOffBig, tvOffHint, tvOffScore, tvOffState, tvScore, tvSession, tvStartLabel,
          tvStat, tvStopLabel, tvTeams, tvTimer);
    }
    // id names the first required view that was missing. For example, if btn_photo is absent, id
    // holds R.id.btn_photo and getResourceName returns a name of the form package:id/btn_photo.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so a layout that does not match fails at bind time rather than
    // on first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
