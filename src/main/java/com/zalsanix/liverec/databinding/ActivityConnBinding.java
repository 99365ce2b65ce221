/*
 * Wraps the views of the activity_conn layout so callers reach each widget through a typed final
 * field instead of repeated id lookups. A caller either inflates the layout through one of the two
 * inflate methods or passes an existing view tree to bind. Both paths end in bind, which looks up
 * every required child by id and fails before construction if any is absent. The resulting object
 * holds the root LinearLayout plus 27 child references and never reassigns them. getRoot yields
 * the tree for attaching to a window or parent, and the individual fields are read or wired after
 * that.
 */
package com.zalsanix.liverec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.liverec.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot. Instances come only
 * from bind, because the constructor is private.
 */
public final class ActivityConnBinding implements ViewBinding {
  /**
   * The top-level view of the layout. bind casts the view it is given to LinearLayout, so the
   * layout's root element must be that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is non-null once construction succeeds, since bind aborts before
   * constructing if any lookup returns null. The fields are final, so they keep pointing at the
   * same widgets for the binding's lifetime.
   */
  @NonNull
  public final Button btnApplyLink;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnLocate;

  @NonNull
  public final Button btnRecheck;

  @NonNull
  public final Button btnRescanDirector;

  @NonNull
  public final Button btnRoomFind;

  @NonNull
  public final Button btnVenueSearch;

  @NonNull
  public final EditText etRoomNo;

  @NonNull
  public final EditText etVenueQ;

  @NonNull
  public final LinearLayout llVenueList;

  @NonNull
  public final Spinner spCourt;

  /**
   * Typed as the platform android.widget.Switch, so the layout must declare a view of that class
   * or a subclass under this id.
   */
  @NonNull
  public final Switch swAutoFollow;

  @NonNull
  public final TextView tvAutoHint;

  @NonNull
  public final TextView tvBackend;

  @NonNull
  public final TextView tvClock;

  @NonNull
  public final TextView tvCountdown;

  @NonNull
  public final TextView tvDeviceCode;

  @NonNull
  public final TextView tvDirectorLan;

  @NonNull
  public final TextView tvDirectorName;

  @NonNull
  public final TextView tvDirectorSearch;

  @NonNull
  public final TextView tvFollowBasis;

  @NonNull
  public final TextView tvFollowJudge;

  @NonNull
  public final TextView tvFollowMatch;

  @NonNull
  public final TextView tvLinkState;

  @NonNull
  public final TextView tvLocalIp;

  @NonNull
  public final TextView tvRoomInfo;

  @NonNull
  public final TextView tvVenuePicked;

  /**
   * Private so every instance passes through bind's checks. The argument order must match the call
   * in bind exactly, because many parameters share a type and a swapped pair of TextViews would
   * still compile.
   */
  private ActivityConnBinding(@NonNull LinearLayout rootView, @NonNull Button btnApplyLink,
      @NonNull Button btnBack, @NonNull Button btnLocate, @NonNull Button btnRecheck,
      @NonNull Button btnRescanDirector, @NonNull Button btnRoomFind, @NonNull Button btnVenueSearch,
      @NonNull EditText etRoomNo, @NonNull EditText etVenueQ, @NonNull LinearLayout llVenueList,
      @NonNull Spinner spCourt, @NonNull Switch swAutoFollow, @NonNull TextView tvAutoHint,
      @NonNull TextView tvBackend, @NonNull TextView tvClock, @NonNull TextView tvCountdown,
      @NonNull TextView tvDeviceCode, @NonNull TextView tvDirectorLan,
      @NonNull TextView tvDirectorName, @NonNull TextView tvDirectorSearch,
      @NonNull TextView tvFollowBasis, @NonNull TextView tvFollowJudge,
      @NonNull TextView tvFollowMatch, @NonNull TextView tvLinkState, @NonNull TextView tvLocalIp,
      @NonNull TextView tvRoomInfo, @NonNull TextView tvVenuePicked) {
    this.rootView = rootView;
    this.btnApplyLink = btnApplyLink;
    this.btnBack = btnBack;
    this.btnLocate = btnLocate;
    this.btnRecheck = btnRecheck;
    this.btnRescanDirector = btnRescanDirector;
    this.btnRoomFind = btnRoomFind;
    this.btnVenueSearch = btnVenueSearch;
    this.etRoomNo = etRoomNo;
    this.etVenueQ = etVenueQ;
    this.llVenueList = llVenueList;
    this.spCourt = spCourt;
    this.swAutoFollow = swAutoFollow;
    this.tvAutoHint = tvAutoHint;
    this.tvBackend = tvBackend;
    this.tvClock = tvClock;
    this.tvCountdown = tvCountdown;
    this.tvDeviceCode = tvDeviceCode;
    this.tvDirectorLan = tvDirectorLan;
    this.tvDirectorName = tvDirectorName;
    this.tvDirectorSearch = tvDirectorSearch;
    this.tvFollowBasis = tvFollowBasis;
    this.tvFollowJudge = tvFollowJudge;
    this.tvFollowMatch = tvFollowMatch;
    this.tvLinkState = tvLinkState;
    this.tvLocalIp = tvLocalIp;
    this.tvRoomInfo = tvRoomInfo;
    this.tvVenuePicked = tvVenuePicked;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout bind received, typed narrowly so callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivityConnBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the inflated root takes no layout params from a
    // parent and stays detached, so the caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attaching, so the inflater returns the
    // layout's own root rather than the parent. When a parent is given, it still supplies layout
    // params for that root. Attaching then happens by hand below.
    View root = inflater.inflate(R.layout.activity_conn, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    // The view is appended after any existing children.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths delegate here, so an inflated layout missing a required id fails the same
    // way as a hand-supplied tree.
    return bind(root);
  }

  @NonNull
  public static ActivityConnBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: each lookup stores its id in id before searching. When any check breaks out,
    // id still holds the id of the first missing view, and the code after the block can report it.
    // For example, if btnBack is absent, id equals R.id.btnBack and none of the later lookups run.
    missingId: {
      id = R.id.btnApplyLink;
      // findChildViewById searches beneath rootView for the id and returns null when nothing
      // matches. The result is assigned to the declared widget type, so a view with this id but an
      // incompatible class raises ClassCastException here rather than the missing-view error.
      Button btnApplyLink = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyLink == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnLocate;
      Button btnLocate = ViewBindings.findChildViewById(rootView, id);
      if (btnLocate == null) {
        break missingId;
      }

      id = R.id.btnRecheck;
      Button btnRecheck = ViewBindings.findChildViewById(rootView, id);
      if (btnRecheck == null) {
        break missingId;
      }

      id = R.id.btnRescanDirector;
      Button btnRescanDirector = ViewBindings.findChildViewById(rootView, id);
      if (btnRescanDirector == null) {
        break missingId;
      }

      id = R.id.btnRoomFind;
      Button btnRoomFind = ViewBindings.findChildViewById(rootView, id);
      if (btnRoomFind == null) {
        break missingId;
      }

      id = R.id.btnVenueSearch;
      Button btnVenueSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnVenueSearch == null) {
        break missingId;
      }

      id = R.id.etRoomNo;
      EditText etRoomNo = ViewBindings.findChildViewById(rootView, id);
      if (etRoomNo == null) {
        break missingId;
      }

      id = R.id.etVenueQ;
      EditText etVenueQ = ViewBindings.findChildViewById(rootView, id);
      if (etVenueQ == null) {
        break missingId;
      }

      // A container rather than a leaf widget, found and checked the same way as the others.
      id = R.id.llVenueList;
      LinearLayout llVenueList = ViewBindings.findChildViewById(rootView, id);
      if (llVenueList == null) {
        break missingId;
      }

      id = R.id.spCourt;
      Spinner spCourt = ViewBindings.findChildViewById(rootView, id);
      if (spCourt == null) {
        break missingId;
      }

      id = R.id.swAutoFollow;
      Switch swAutoFollow = ViewBindings.findChildViewById(rootView, id);
      if (swAutoFollow == null) {
        break missingId;
      }

      id = R.id.tvAutoHint;
      TextView tvAutoHint = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoHint == null) {
        break missingId;
      }

      id = R.id.tvBackend;
      TextView tvBackend = ViewBindings.findChildViewById(rootView, id);
      if (tvBackend == null) {
        break missingId;
      }

      id = R.id.tvClock;
      TextView tvClock = ViewBindings.findChildViewById(rootView, id);
      if (tvClock == null) {
        break missingId;
      }

      id = R.id.tvCountdown;
      TextView tvCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdown == null) {
        break missingId;
      }

      id = R.id.tvDeviceCode;
      TextView tvDeviceCode = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceCode == null) {
        break missingId;
      }

      id = R.id.tvDirectorLan;
      TextView tvDirectorLan = ViewBindings.findChildViewById(rootView, id);
      if (tvDirectorLan == null) {
        break missingId;
      }

      id = R.id.tvDirectorName;
      TextView tvDirectorName = ViewBindings.findChildViewById(rootView, id);
      if (tvDirectorName == null) {
        break missingId;
      }

      id = R.id.tvDirectorSearch;
      TextView tvDirectorSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvDirectorSearch == null) {
        break missingId;
      }

      id = R.id.tvFollowBasis;
      TextView tvFollowBasis = ViewBindings.findChildViewById(rootView, id);
      if (tvFollowBasis == null) {
        break missingId;
      }

      id = R.id.tvFollowJudge;
      TextView tvFollowJudge = ViewBindings.findChildViewById(rootView, id);
      if (tvFollowJudge == null) {
        break missingId;
      }

      id = R.id.tvFollowMatch;
      TextView tvFollowMatch = ViewBindings.findChildViewById(rootView, id);
      if (tvFollowMatch == null) {
        break missingId;
      }

      id = R.id.tvLinkState;
      TextView tvLinkState = ViewBindings.findChildViewById(rootView, id);
      if (tvLinkState == null) {
        break missingId;
      }

      id = R.id.tvLocalIp;
      TextView tvLocalIp = ViewBindings.findChildViewById(rootView, id);
      if (tvLocalIp == null) {
        break missingId;
      }

      id = R.id.tvRoomInfo;
      TextView tvRoomInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRoomInfo == null) {
        break missingId;
      }

      id = R.id.tvVenuePicked;
      TextView tvVenuePicked = ViewBindings.findChildViewById(rootView, id);
      if (tvVenuePicked == null) {
        break missingId;
      }

      // Reached only when all 27 lookups succeeded. The cast throws ClassCastException if rootView
      // is not a LinearLayout, a case none of the earlier checks guard against.
      return new ActivityConnBinding((LinearLayout) rootView, btnApplyLink, btnBack, btnLocate,
          btnRecheck, btnRescanDirector, btnRoomFind, btnVenueSearch, etRoomNo, etVenueQ,
          llVenueList, spCourt, swAutoFollow, tvAutoHint, tvBackend, tvClock, tvCountdown,
          tvDeviceCode, tvDirectorLan, tvDirectorName, tvDirectorSearch, tvFollowBasis,
          tvFollowJudge, tvFollowMatch, tvLinkState, tvLocalIp, tvRoomInfo, tvVenuePicked);
    }
    // Converts the numeric id of the first missing view into its resource name, so the message
    // names the view rather than giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so a layout that lacks any required view fails at bind
    // time rather than later at first field use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
