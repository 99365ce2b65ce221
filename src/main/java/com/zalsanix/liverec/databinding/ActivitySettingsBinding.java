/*
 * Holds typed references to the views of the activity_settings layout, so calling code reads them
 * from fields instead of repeating id lookups. Both inflate overloads turn the layout resource
 * into a view tree and pass its root to bind. bind looks up each child id in a fixed order and
 * either builds an instance or throws, naming the first id it could not find. The root must be a
 * LinearLayout, because bind casts it before calling the private constructor, which only copies
 * its arguments into final fields. Instances keep no other state, and each successful bind returns
 * a new object over the tree it was given.
 */
package com.zalsanix.liverec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.liverec.R;

/**
 * Final, with bind as the only path to the constructor, so every public field of an instance is
 * non-null. bind returns only after every lookup has produced a view.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot. It is the view passed to bind, narrowed to
   * LinearLayout, not a child found by id.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * From here on the fields are ordered by name, the same order used for the constructor
   * parameters and for the lookups in bind. Keeping the three in step makes mismatches easy to
   * spot.
   */
  @NonNull
  public final Button btnAutoPushOff;

  @NonNull
  public final Button btnAutoPushOn;

  @NonNull
  public final Button btnAutoSyncOff;

  @NonNull
  public final Button btnAutoSyncOn;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnCam1;

  @NonNull
  public final Button btnCam2;

  @NonNull
  public final Button btnCam3;

  @NonNull
  public final Button btnCam4;

  /**
   * Declared as TextView despite the btn prefix, and found through the id btn_conn_open. The type
   * here must match the class of that layout element or a subclass of it, or the assignment in
   * bind fails with a cast error.
   */
  @NonNull
  public final TextView btnConnOpen;

  @NonNull
  public final TextView btnDevLogout;

  @NonNull
  public final TextView btnDevPwd;

  @NonNull
  public final Button btnDiffOff;

  @NonNull
  public final Button btnDiffOn;

  @NonNull
  public final Button btnEditLive;

  @NonNull
  public final Button btnEditPc;

  @NonNull
  public final Button btnGain12;

  @NonNull
  public final Button btnGain6;

  @NonNull
  public final Button btnGainAuto;

  @NonNull
  public final Button btnKeepOff;

  @NonNull
  public final Button btnKeepOn;

  @NonNull
  public final Button btnLiveTest;

  @NonNull
  public final Button btnLock1;

  @NonNull
  public final Button btnLock5;

  @NonNull
  public final Button btnLockNever;

  @NonNull
  public final Button btnLowStopOff;

  @NonNull
  public final Button btnLowStopOn;

  @NonNull
  public final Button btnManageFiles;

  @NonNull
  public final Button btnMicBt;

  @NonNull
  public final Button btnMicBuiltin;

  @NonNull
  public final Button btnMicExt;

  @NonNull
  public final Button btnMuteOff;

  @NonNull
  public final Button btnMuteOn;

  @NonNull
  public final Button btnNsOff;

  @NonNull
  public final Button btnNsOn;

  @NonNull
  public final Button btnPosLeft;

  @NonNull
  public final Button btnPosRight;

  @NonNull
  public final Button btnPresetCustom;

  @NonNull
  public final Button btnPresetDay;

  @NonNull
  public final Button btnPresetNight;

  @NonNull
  public final Button btnPvDim;

  @NonNull
  public final Button btnPvOff;

  @NonNull
  public final Button btnPvOn;

  @NonNull
  public final Button btnRealLock;

  @NonNull
  public final Button btnRepBatOff;

  @NonNull
  public final Button btnRepBatOn;

  @NonNull
  public final Button btnResetCam;

  @NonNull
  public final Button btnScOff;

  @NonNull
  public final Button btnScOn;

  @NonNull
  public final Button btnScanPc;

  @NonNull
  public final Button btnStoreInternal;

  @NonNull
  public final Button btnStoreSd;

  @NonNull
  public final Button btnTcOff;

  @NonNull
  public final Button btnTcOn;

  @NonNull
  public final Button btnTimedOff;

  @NonNull
  public final Button btnTimedOn;

  @NonNull
  public final Button btnTimedPick;

  @NonNull
  public final Button btnVpOff;

  @NonNull
  public final Button btnVpOn;

  @NonNull
  public final Button btnWipeAll;

  /**
   * Found through card_conn. Several fields map to snake_case ids spelled differently from the
   * field, so search the layout by the id rather than by the field name.
   */
  @NonNull
  public final LinearLayout cardConn;

  /**
   * One of the two EditText fields. bind only looks them up, and reading or clearing their text is
   * left to whoever holds the binding.
   */
  @NonNull
  public final EditText etDevPwdNew;

  @NonNull
  public final EditText etDevPwdOld;

  /**
   * Container fields such as this one are checked only for presence. bind does not look at their
   * children or how many they hold.
   */
  @NonNull
  public final LinearLayout llColumns;

  @NonNull
  public final LinearLayout llFpsRow;

  @NonNull
  public final LinearLayout llResRow;

  @NonNull
  public final LinearLayout llSetLeft;

  @NonNull
  public final LinearLayout llSetRight;

  /**
   * The four tab fields are plain TextView references found through snake_case ids; any selection
   * behaviour lives outside this class.
   */
  @NonNull
  public final TextView tabConn;

  @NonNull
  public final TextView tabFile;

  @NonNull
  public final TextView tabOther;

  @NonNull
  public final TextView tabPic;

  @NonNull
  public final TextView tvDevCode;

  @NonNull
  public final TextView tvEst;

  @NonNull
  public final TextView tvFpsNote;

  @NonNull
  public final TextView tvLiveAddr;

  @NonNull
  public final TextView tvLiveHint;

  @NonNull
  public final TextView tvLowBat;

  @NonNull
  public final TextView tvPcAddr;

  @NonNull
  public final TextView tvRecable;

  @NonNull
  public final TextView tvSavePath;

  @NonNull
  public final TextView tvStorage;

  @NonNull
  public final TextView tvTimedState;

  @NonNull
  public final TextView tvTopMeta;

  /**
   * Private, so the only caller is bind, which has already checked each argument. Most parameters
   * share a type, so swapping two of them here or in bind's return statement would still compile
   * but wire the wrong view to a field.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnAutoPushOff,
      @NonNull Button btnAutoPushOn, @NonNull Button btnAutoSyncOff,
      @NonNull Button btnAutoSyncOn, @NonNull Button btnBack, @NonNull Button btnCam1,
      @NonNull Button btnCam2, @NonNull Button btnCam3, @NonNull Button btnCam4,
      @NonNull TextView btnConnOpen, @NonNull TextView btnDevLogout, @NonNull TextView btnDevPwd,
      @NonNull Button btnDiffOff, @NonNull Button btnDiffOn, @NonNull Button btnEditLive,
      @NonNull Button btnEditPc, @NonNull Button btnGain12, @NonNull Button btnGain6,
      @NonNull Button btnGainAuto, @NonNull Button btnKeepOff, @NonNull Button btnKeepOn,
      @NonNull Button btnLiveTest, @NonNull Button btnLock1, @NonNull Button btnLock5,
      @NonNull Button btnLockNever, @NonNull Button btnLowStopOff, @NonNull Button btnLowStopOn,
      @NonNull Button btnManageFiles, @NonNull Button btnMicBt, @NonNull Button btnMicBuiltin,
      @NonNull Button btnMicExt, @NonNull Button btnMuteOff, @NonNull Button btnMuteOn,
      @NonNull Button btnNsOff, @NonNull Button btnNsOn, @NonNull Button btnPosLeft,
      @NonNull Button btnPosRight, @NonNull Button btnPresetCustom, @NonNull Button btnPresetDay,
      @NonNull Button btnPresetNight, @NonNull Button btnPvDim, @NonNull Button btnPvOff,
      @NonNull Button btnPvOn, @NonNull Button btnRealLock, @NonNull Button btnRepBatOff,
      @NonNull Button btnRepBatOn, @NonNull Button btnResetCam, @NonNull Button btnScOff,
      @NonNull Button btnScOn, @NonNull Button btnScanPc, @NonNull Button btnStoreInternal,
      @NonNull Button btnStoreSd, @NonNull Button btnTcOff, @NonNull Button btnTcOn,
      @NonNull Button btnTimedOff, @NonNull Button btnTimedOn, @NonNull Button btnTimedPick,
      @NonNull Button btnVpOff, @NonNull Button btnVpOn, @NonNull Button btnWipeAll,
      @NonNull LinearLayout cardConn, @NonNull EditText etDevPwdNew,
      @NonNull EditText etDevPwdOld, @NonNull LinearLayout llColumns,
      @NonNull LinearLayout llFpsRow, @NonNull LinearLayout llResRow,
      @NonNull LinearLayout llSetLeft, @NonNull LinearLayout llSetRight, @NonNull TextView tabConn,
      @NonNull TextView tabFile, @NonNull TextView tabOther, @NonNull TextView tabPic,
      @NonNull TextView tvDevCode, @NonNull TextView tvEst, @NonNull TextView tvFpsNote,
      @NonNull TextView tvLiveAddr, @NonNull TextView tvLiveHint, @NonNull TextView tvLowBat,
      @NonNull TextView tvPcAddr, @NonNull TextView tvRecable, @NonNull TextView tvSavePath,
      @NonNull TextView tvStorage, @NonNull TextView tvTimedState, @NonNull TextView tvTopMeta) {
    // Plain copies with no checks. A null cannot arrive, because bind breaks out before reaching
    // the constructor whenever a lookup returns null.
    this.rootView = rootView;
    this.btnAutoPushOff = btnAutoPushOff;
    this.btnAutoPushOn = btnAutoPushOn;
    this.btnAutoSyncOff = btnAutoSyncOff;
    this.btnAutoSyncOn = btnAutoSyncOn;
    this.btnBack = btnBack;
    this.btnCam1 = btnCam1;
    this.btnCam2 = btnCam2;
    this.btnCam3 = btnCam3;
    this.btnCam4 = btnCam4;
    this.btnConnOpen = btnConnOpen;
    this.btnDevLogout = btnDevLogout;
    this.btnDevPwd = btnDevPwd;
    this.btnDiffOff = btnDiffOff;
    this.btnDiffOn = btnDiffOn;
    this.btnEditLive = btnEditLive;
    this.btnEditPc = btnEditPc;
    this.btnGain12 = btnGain12;
    this.btnGain6 = btnGain6;
    this.btnGainAuto = btnGainAuto;
    this.btnKeepOff = btnKeepOff;
    this.btnKeepOn = btnKeepOn;
    this.btnLiveTest = btnLiveTest;
    this.btnLock1 = btnLock1;
    this.btnLock5 = btnLock5;
    this.btnLockNever = btnLockNever;
    this.btnLowStopOff = btnLowStopOff;
    this.btnLowStopOn = btnLowStopOn;
    this.btnManageFiles = btnManageFiles;
    this.btnMicBt = btnMicBt;
    this.btnMicBuiltin = btnMicBuiltin;
    this.btnMicExt = btnMicExt;
    this.btnMuteOff = btnMuteOff;
    this.btnMuteOn = btnMuteOn;
    this.btnNsOff = btnNsOff;
    this.btnNsOn = btnNsOn;
    this.btnPosLeft = btnPosLeft;
    this.btnPosRight = btnPosRight;
    this.btnPresetCustom = btnPresetCustom;
    this.btnPresetDay = btnPresetDay;
    this.btnPresetNight = btnPresetNight;
    this.btnPvDim = btnPvDim;
    this.btnPvOff = btnPvOff;
    this.btnPvOn = btnPvOn;
    this.btnRealLock = btnRealLock;
    this.btnRepBatOff = btnRepBatOff;
    this.btnRepBatOn = btnRepBatOn;
    this.btnResetCam = btnResetCam;
    this.btnScOff = btnScOff;
    this.btnScOn = btnScOn;
    this.btnScanPc = btnScanPc;
    this.btnStoreInternal = btnStoreInternal;
    this.btnStoreSd = btnStoreSd;
    this.btnTcOff = btnTcOff;
    this.btnTcOn = btnTcOn;
    this.btnTimedOff = btnTimedOff;
    this.btnTimedOn = btnTimedOn;
    this.btnTimedPick = btnTimedPick;
    this.btnVpOff = btnVpOff;
    this.btnVpOn = btnVpOn;
    this.btnWipeAll = btnWipeAll;
    this.cardConn = cardConn;
    this.etDevPwdNew = etDevPwdNew;
    this.etDevPwdOld = etDevPwdOld;
    this.llColumns = llColumns;
    this.llFpsRow = llFpsRow;
    this.llResRow = llResRow;
    this.llSetLeft = llSetLeft;
    this.llSetRight = llSetRight;
    this.tabConn = tabConn;
    this.tabFile = tabFile;
    this.tabOther = tabOther;
    this.tabPic = tabPic;
    this.tvDevCode = tvDevCode;
    this.tvEst = tvEst;
    this.tvFpsNote = tvFpsNote;
    this.tvLiveAddr = tvLiveAddr;
    this.tvLiveHint = tvLiveHint;
    this.tvLowBat = tvLowBat;
    this.tvPcAddr = tvPcAddr;
    this.tvRecable = tvRecable;
    this.tvSavePath = tvSavePath;
    this.tvStorage = tvStorage;
    this.tvTimedState = tvTimedState;
    this.tvTopMeta = tvTopMeta;
  }

  /**
   * Satisfies ViewBinding with the narrower LinearLayout return type, so callers get the concrete
   * root without a cast. This is the view to hand to setContentView or to add to a container.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Form for when there is no parent to inflate against.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root's
    // own layout width and height attributes are not turned into LayoutParams until some container
    // adds it.
    return inflate(inflater, null, false);
  }

  /**
   * General form. The parent, when given, supplies layout params for the inflated root, whether or
   * not the root is attached to it.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachment even when attachToParent is true, so the inflater returns the
    // layout's own root rather than parent, while a non-null parent still shapes the root's layout
    // params. Passing true would return parent, and bind would then search the wrong tree and cast
    // parent to LinearLayout.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching happens here, after inflation, so the root keeps the layout params built from
    // parent. A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * Works on any view tree, including one inflated elsewhere, as long as its root is a
   * LinearLayout holding every id below. It returns a filled instance on full success and
   * otherwise throws NullPointerException. For example, if the first twelve ids resolve and
   * btnDiffOff does not, id holds R.id.btnDiffOff at the break, the message names that resource,
   * and later ids are never looked up.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id kept for the error message.
    int id;
    // A labeled block is used instead of a throw after each lookup. Every failed lookup breaks
    // out, which skips all remaining lookups and the constructor call, and control falls to the
    // code after the block with id still set.
    missingId: {
      // id is reassigned before every lookup. The order of these assignments is the order ids are
      // checked, and only the first missing id is reported, even when several are absent.
      id = R.id.btnAutoPushOff;
      // findChildViewById searches the descendants of rootView, not rootView itself, and yields
      // null when rootView is not a ViewGroup, so a non-container root fails at this first lookup.
      // The generic result is cast to Button by the assignment, so a view of another class under
      // this id throws ClassCastException instead of taking the missing-id path.
      Button btnAutoPushOff = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoPushOff == null) {
        break missingId;
      }

      id = R.id.btnAutoPushOn;
      Button btnAutoPushOn = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoPushOn == null) {
        break missingId;
      }

      id = R.id.btnAutoSyncOff;
      Button btnAutoSyncOff = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoSyncOff == null) {
        break missingId;
      }

      id = R.id.btnAutoSyncOn;
      Button btnAutoSyncOn = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoSyncOn == null) {
        break missingId;
      }

      // A missing btnBack is reported only if the five earlier ids resolved. Moving lookups
      // changes which id the error names, not whether binding fails.
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCam1;
      Button btnCam1 = ViewBindings.findChildViewById(rootView, id);
      if (btnCam1 == null) {
        break missingId;
      }

      id = R.id.btnCam2;
      Button btnCam2 = ViewBindings.findChildViewById(rootView, id);
      if (btnCam2 == null) {
        break missingId;
      }

      id = R.id.btnCam3;
      Button btnCam3 = ViewBindings.findChildViewById(rootView, id);
      if (btnCam3 == null) {
        break missingId;
      }

      id = R.id.btnCam4;
      Button btnCam4 = ViewBindings.findChildViewById(rootView, id);
      if (btnCam4 == null) {
        break missingId;
      }

      // The id is btn_conn_open in snake case while the field is btnConnOpen. Because it is read
      // as TextView, the layout element may be any TextView subclass, Button included.
      id = R.id.btn_conn_open;
      TextView btnConnOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnConnOpen == null) {
        break missingId;
      }

      id = R.id.btn_dev_logout;
      TextView btnDevLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnDevLogout == null) {
        break missingId;
      }

      id = R.id.btn_dev_pwd;
      TextView btnDevPwd = ViewBindings.findChildViewById(rootView, id);
      if (btnDevPwd == null) {
        break missingId;
      }

      id = R.id.btnDiffOff;
      Button btnDiffOff = ViewBindings.findChildViewById(rootView, id);
      if (btnDiffOff == null) {
        break missingId;
      }

      id = R.id.btnDiffOn;
      Button btnDiffOn = ViewBindings.findChildViewById(rootView, id);
      if (btnDiffOn == null) {
        break missingId;
      }

      id = R.id.btnEditLive;
      Button btnEditLive = ViewBindings.findChildViewById(rootView, id);
      if (btnEditLive == null) {
        break missingId;
      }

      id = R.id.btnEditPc;
      Button btnEditPc = ViewBindings.findChildViewById(rootView, id);
      if (btnEditPc == null) {
        break missingId;
      }

      id = R.id.btnGain12;
      Button btnGain12 = ViewBindings.findChildViewById(rootView, id);
      if (btnGain12 == null) {
        break missingId;
      }

      // btnGain6 is checked after btnGain12 because the order follows string sorting of field
      // names, where '1' sorts before '6'. The order matters only for which missing id gets named.
      id = R.id.btnGain6;
      Button btnGain6 = ViewBindings.findChildViewById(rootView, id);
      if (btnGain6 == null) {
        break missingId;
      }

      id = R.id.btnGainAuto;
      Button btnGainAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnGainAuto == null) {
        break missingId;
      }

      id = R.id.btnKeepOff;
      Button btnKeepOff = ViewBindings.findChildViewById(rootView, id);
      if (btnKeepOff == null) {
        break missingId;
      }

      id = R.id.btnKeepOn;
      Button btnKeepOn = ViewBindings.findChildViewById(rootView, id);
      if (btnKeepOn == null) {
        break missingId;
      }

      id = R.id.btnLiveTest;
      Button btnLiveTest = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveTest == null) {
        break missingId;
      }

      id = R.id.btnLock1;
      Button btnLock1 = ViewBindings.findChildViewById(rootView, id);
      if (btnLock1 == null) {
        break missingId;
      }

      id = R.id.btnLock5;
      Button btnLock5 = ViewBindings.findChildViewById(rootView, id);
      if (btnLock5 == null) {
        break missingId;
      }

      id = R.id.btnLockNever;
      Button btnLockNever = ViewBindings.findChildViewById(rootView, id);
      if (btnLockNever == null) {
        break missingId;
      }

      id = R.id.btnLowStopOff;
      Button btnLowStopOff = ViewBindings.findChildViewById(rootView, id);
      if (btnLowStopOff == null) {
        break missingId;
      }

      id = R.id.btnLowStopOn;
      Button btnLowStopOn = ViewBindings.findChildViewById(rootView, id);
      if (btnLowStopOn == null) {
        break missingId;
      }

      id = R.id.btnManageFiles;
      Button btnManageFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnManageFiles == null) {
        break missingId;
      }

      id = R.id.btnMicBt;
      Button btnMicBt = ViewBindings.findChildViewById(rootView, id);
      if (btnMicBt == null) {
        break missingId;
      }

      id = R.id.btnMicBuiltin;
      Button btnMicBuiltin = ViewBindings.findChildViewById(rootView, id);
      if (btnMicBuiltin == null) {
        break missingId;
      }

      id = R.id.btnMicExt;
      Button btnMicExt = ViewBindings.findChildViewById(rootView, id);
      if (btnMicExt == null) {
        break missingId;
      }

      id = R.id.btnMuteOff;
      Button btnMuteOff = ViewBindings.findChildViewById(rootView, id);
      if (btnMuteOff == null) {
        break missingId;
      }

      id = R.id.btnMuteOn;
      Button btnMuteOn = ViewBindings.findChildViewById(rootView, id);
      if (btnMuteOn == null) {
        break missingId;
      }

      id = R.id.btnNsOff;
      Button btnNsOff = ViewBindings.findChildViewById(rootView, id);
      if (btnNsOff == null) {
        break missingId;
      }

      id = R.id.btnNsOn;
      Button btnNsOn = ViewBindings.findChildViewById(rootView, id);
      if (btnNsOn == null) {
        break missingId;
      }

      id = R.id.btnPosLeft;
      Button btnPosLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnPosLeft == null) {
        break missingId;
      }

      id = R.id.btnPosRight;
      Button btnPosRight = ViewBindings.findChildViewById(rootView, id);
      if (btnPosRight == null) {
        break missingId;
      }

      id = R.id.btnPresetCustom;
      Button btnPresetCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnPresetCustom == null) {
        break missingId;
      }

      id = R.id.btnPresetDay;
      Button btnPresetDay = ViewBindings.findChildViewById(rootView, id);
      if (btnPresetDay == null) {
        break missingId;
      }

      id = R.id.btnPresetNight;
      Button btnPresetNight = ViewBindings.findChildViewById(rootView, id);
      if (btnPresetNight == null) {
        break missingId;
      }

      id = R.id.btnPvDim;
      Button btnPvDim = ViewBindings.findChildViewById(rootView, id);
      if (btnPvDim == null) {
        break missingId;
      }

      id = R.id.btnPvOff;
      Button btnPvOff = ViewBindings.findChildViewById(rootView, id);
      if (btnPvOff == null) {
        break missingId;
      }

      id = R.id.btnPvOn;
      Button btnPvOn = ViewBindings.findChildViewById(rootView, id);
      if (btnPvOn == null) {
        break missingId;
      }

      id = R.id.btnRealLock;
      Button btnRealLock = ViewBindings.findChildViewById(rootView, id);
      if (btnRealLock == null) {
        break missingId;
      }

      id = R.id.btnRepBatOff;
      Button btnRepBatOff = ViewBindings.findChildViewById(rootView, id);
      if (btnRepBatOff == null) {
        break missingId;
      }

      id = R.id.btnRepBatOn;
      Button btnRepBatOn = ViewBindings.findChildViewById(rootView, id);
      if (btnRepBatOn == null) {
        break missingId;
      }

      id = R.id.btnResetCam;
      Button btnResetCam = ViewBindings.findChildViewById(rootView, id);
      if (btnResetCam == null) {
        break missingId;
      }

      id = R.id.btnScOff;
      Button btnScOff = ViewBindings.findChildViewById(rootView, id);
      if (btnScOff == null) {
        break missingId;
      }

      id = R.id.btnScOn;
      Button btnScOn = ViewBindings.findChildViewById(rootView, id);
      if (btnScOn == null) {
        break missingId;
      }

      // btnScanPc follows btnScOn because uppercase 'O' sorts before lowercase 'a' in the name
      // order used throughout.
      id = R.id.btnScanPc;
      Button btnScanPc = ViewBindings.findChildViewById(rootView, id);
      if (btnScanPc == null) {
        break missingId;
      }

      id = R.id.btnStoreInternal;
      Button btnStoreInternal = ViewBindings.findChildViewById(rootView, id);
      if (btnStoreInternal == null) {
        break missingId;
      }

      id = R.id.btnStoreSd;
      Button btnStoreSd = ViewBindings.findChildViewById(rootView, id);
      if (btnStoreSd == null) {
        break missingId;
      }

      id = R.id.btnTcOff;
      Button btnTcOff = ViewBindings.findChildViewById(rootView, id);
      if (btnTcOff == null) {
        break missingId;
      }

      id = R.id.btnTcOn;
      Button btnTcOn = ViewBindings.findChildViewById(rootView, id);
      if (btnTcOn == null) {
        break missingId;
      }

      id = R.id.btnTimedOff;
      Button btnTimedOff = ViewBindings.findChildViewById(rootView, id);
      if (btnTimedOff == null) {
        break missingId;
      }

      id = R.id.btnTimedOn;
      Button btnTimedOn = ViewBindings.findChildViewById(rootView, id);
      if (btnTimedOn == null) {
        break missingId;
      }

      id = R.id.btnTimedPick;
      Button btnTimedPick = ViewBindings.findChildViewById(rootView, id);
      if (btnTimedPick == null) {
        break missingId;
      }

      id = R.id.btnVpOff;
      Button btnVpOff = ViewBindings.findChildViewById(rootView, id);
      if (btnVpOff == null) {
        break missingId;
      }

      id = R.id.btnVpOn;
      Button btnVpOn = ViewBindings.findChildViewById(rootView, id);
      if (btnVpOn == null) {
        break missingId;
      }

      id = R.id.btnWipeAll;
      Button btnWipeAll = ViewBindings.findChildViewById(rootView, id);
      if (btnWipeAll == null) {
        break missingId;
      }

      // Read as LinearLayout, so an element with this id of a different layout class fails the
      // assignment's cast rather than reporting a missing id.
      id = R.id.card_conn;
      LinearLayout cardConn = ViewBindings.findChildViewById(rootView, id);
      if (cardConn == null) {
        break missingId;
      }

      // Both password-named fields are EditText so text can be read from them. bind neither reads
      // nor changes their contents.
      id = R.id.et_dev_pwd_new;
      EditText etDevPwdNew = ViewBindings.findChildViewById(rootView, id);
      if (etDevPwdNew == null) {
        break missingId;
      }

      id = R.id.et_dev_pwd_old;
      EditText etDevPwdOld = ViewBindings.findChildViewById(rootView, id);
      if (etDevPwdOld == null) {
        break missingId;
      }

      id = R.id.ll_columns;
      LinearLayout llColumns = ViewBindings.findChildViewById(rootView, id);
      if (llColumns == null) {
        break missingId;
      }

      // The row containers llFpsRow and llResRow are looked up like any other child. Whatever they
      // hold is added or filled outside this class.
      id = R.id.llFpsRow;
      LinearLayout llFpsRow = ViewBindings.findChildViewById(rootView, id);
      if (llFpsRow == null) {
        break missingId;
      }

      id = R.id.llResRow;
      LinearLayout llResRow = ViewBindings.findChildViewById(rootView, id);
      if (llResRow == null) {
        break missingId;
      }

      id = R.id.llSetLeft;
      LinearLayout llSetLeft = ViewBindings.findChildViewById(rootView, id);
      if (llSetLeft == null) {
        break missingId;
      }

      id = R.id.llSetRight;
      LinearLayout llSetRight = ViewBindings.findChildViewById(rootView, id);
      if (llSetRight == null) {
        break missingId;
      }

      id = R.id.tab_conn;
      TextView tabConn = ViewBindings.findChildViewById(rootView, id);
      if (tabConn == null) {
        break missingId;
      }

      id = R.id.tab_file;
      TextView tabFile = ViewBindings.findChildViewById(rootView, id);
      if (tabFile == null) {
        break missingId;
      }

      id = R.id.tab_other;
      TextView tabOther = ViewBindings.findChildViewById(rootView, id);
      if (tabOther == null) {
        break missingId;
      }

      id = R.id.tab_pic;
      TextView tabPic = ViewBindings.findChildViewById(rootView, id);
      if (tabPic == null) {
        break missingId;
      }

      // From here to the end, every lookup is a TextView, so any element under these ids that
      // extends TextView will bind.
      id = R.id.tv_dev_code;
      TextView tvDevCode = ViewBindings.findChildViewById(rootView, id);
      if (tvDevCode == null) {
        break missingId;
      }

      id = R.id.tvEst;
      TextView tvEst = ViewBindings.findChildViewById(rootView, id);
      if (tvEst == null) {
        break missingId;
      }

      id = R.id.tvFpsNote;
      TextView tvFpsNote = ViewBindings.findChildViewById(rootView, id);
      if (tvFpsNote == null) {
        break missingId;
      }

      id = R.id.tvLiveAddr;
      TextView tvLiveAddr = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveAddr == null) {
        break missingId;
      }

      id = R.id.tvLiveHint;
      TextView tvLiveHint = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveHint == null) {
        break missingId;
      }

      id = R.id.tvLowBat;
      TextView tvLowBat = ViewBindings.findChildViewById(rootView, id);
      if (tvLowBat == null) {
        break missingId;
      }

      id = R.id.tvPcAddr;
      TextView tvPcAddr = ViewBindings.findChildViewById(rootView, id);
      if (tvPcAddr == null) {
        break missingId;
      }

      id = R.id.tvRecable;
      TextView tvRecable = ViewBindings.findChildViewById(rootView, id);
      if (tvRecable == null) {
        break missingId;
      }

      id = R.id.tvSavePath;
      TextView tvSavePath = ViewBindings.findChildViewById(rootView, id);
      if (tvSavePath == null) {
        break missingId;
      }

      id = R.id.tvStorage;
      TextView tvStorage = ViewBindings.findChildViewById(rootView, id);
      if (tvStorage == null) {
        break missingId;
      }

      id = R.id.tvTimedState;
      TextView tvTimedState = ViewBindings.findChildViewById(rootView, id);
      if (tvTimedState == null) {
        break missingId;
      }

      // Last lookup. Reaching the next statement means every id in the block resolved to a view of
      // the expected class.
      id = R.id.tvTopMeta;
      TextView tvTopMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvTopMeta == null) {
        break missingId;
      }

      // Reached only when no lookup broke out. The LinearLayout cast makes a root of another class
      // throw ClassCastException here, after all children were found. The argument order must
      // match the constructor's parameter order exactly.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnAutoPushOff, btnAutoPushOn,
          btnAutoSyncOff, btnAutoSyncOn, btnBack, btnCam1, btnCam2, btnCam3, btnCam4, btnConnOpen,
          btnDevLogout, btnDevPwd, btnDiffOff, btnDiffOn, btnEditLive, btnEditPc, btnGain12,
          btnGain6, btnGainAuto, btnKeepOff, btnKeepOn, btnLiveTest, btnLock1, btnLock5,
          btnLockNever, btnLowStopOff, btnLowStopOn, btnManageFiles, btnMicBt, btnMicBuiltin,
          btnMicExt, btnMuteOff, btnMuteOn, btnNsOff, btnNsOn, btnPosLeft, btnPosRight,
          btnPresetCustom, btnPresetDay, btnPresetNight, btnPvDim, btnPvOff, btnPvOn, btnRealLock,
          btnRepBatOff, btnRepBatOn, btnResetCam, btnScOff, btnScOn, btnScanPc, btnStoreInternal,
          btnStoreSd, btnTcOff, btnTcOn, btnTimedOff, btnTimedOn, btnTimedPick, btnVpOff, btnVpOn,
          btnWipeAll, cardConn, etDevPwdNew, etDevPwdOld, llColumns, llFpsRow, llResRow, llSetLeft,
          llSetRight, tabConn, tabFile, tabOther, tabPic, tvDevCode, tvEst, tvFpsNote, tvLiveAddr,
          tvLiveHint, tvLowBat, tvPcAddr, tvRecable, tvSavePath, tvStorage, tvTimedState,
          tvTopMeta);
    }
    // Reached only through a break, so id is the first id whose lookup returned null.
    // getResourceName turns it into the full package, type and entry name, for example
    // com.zalsanix.liverec:id/btnBack if btnBack was the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull return type true. The binding fails as
    // a whole, and no partly filled instance is ever created.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
