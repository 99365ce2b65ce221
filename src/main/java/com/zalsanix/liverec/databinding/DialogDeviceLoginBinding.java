/*
 * Inflates or wraps the dialog_device_login layout, exposing its root LinearLayout and ten further
 * views as typed final fields. Both inflate overloads end in bind, the only caller of the private
 * constructor. bind looks up nine children by ID and takes rootLogin from the root view itself. It
 * either returns a binding with every field non-null or throws for the first missing ID, and the
 * fields stay fixed once the binding is built.
 */
package com.zalsanix.liverec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.liverec.R;

public final class DialogDeviceLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnLoginLater;

  @NonNull
  public final TextView btnLoginOk;

  @NonNull
  public final EditText etLoginAlias;

  @NonNull
  public final EditText etLoginPwd;

  @NonNull
  public final RadioButton rbRoleDirector;

  @NonNull
  public final RadioButton rbRoleRecorder;

  @NonNull
  public final RadioButton rbRoleReferee;

  @NonNull
  public final RadioGroup rgLoginRole;

  /**
   * Same object as rootView, so rootLogin and getRoot() are interchangeable; it is not a separate
   * child view.
   */
  @NonNull
  public final LinearLayout rootLogin;

  @NonNull
  public final TextView tvLoginCode;

  /**
   * Private so that bind is the only way to build one; bind calls it only after every lookup has
   * succeeded.
   */
  private DialogDeviceLoginBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnLoginLater, @NonNull TextView btnLoginOk, @NonNull EditText etLoginAlias,
      @NonNull EditText etLoginPwd, @NonNull RadioButton rbRoleDirector,
      @NonNull RadioButton rbRoleRecorder, @NonNull RadioButton rbRoleReferee,
      @NonNull RadioGroup rgLoginRole, @NonNull LinearLayout rootLogin,
      @NonNull TextView tvLoginCode) {
    this.rootView = rootView;
    this.btnLoginLater = btnLoginLater;
    this.btnLoginOk = btnLoginOk;
    this.etLoginAlias = etLoginAlias;
    this.etLoginPwd = etLoginPwd;
    this.rbRoleDirector = rbRoleDirector;
    this.rbRoleRecorder = rbRoleRecorder;
    this.rbRoleReferee = rbRoleReferee;
    this.rgLoginRole = rgLoginRole;
    this.rootLogin = rootLogin;
    this.tvLoginCode = tvLoginCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeviceLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeviceLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the dialog's own root instead of the parent, while a
    // parent, if given, still supplies layout parameters; attaching happens below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_device_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeviceLoginBinding bind(@NonNull View rootView) {
    // Stops at the first required child view that is missing and reports its ID.
    int id;
    // Each lookup first stores its ID in id, so a break leaves id naming the view that was not
    // found. If only et_login_pwd is absent, the first three lookups pass, the fourth breaks, and
    // the message names et_login_pwd.
    missingId: {
      id = R.id.btn_login_later;
      TextView btnLoginLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginLater == null) {
        break missingId;
      }

      id = R.id.btn_login_ok;
      TextView btnLoginOk = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginOk == null) {
        break missingId;
      }

      id = R.id.et_login_alias;
      EditText etLoginAlias = ViewBindings.findChildViewById(rootView, id);
      if (etLoginAlias == null) {
        break missingId;
      }

      id = R.id.et_login_pwd;
      EditText etLoginPwd = ViewBindings.findChildViewById(rootView, id);
      if (etLoginPwd == null) {
        break missingId;
      }

      id = R.id.rb_role_director;
      RadioButton rbRoleDirector = ViewBindings.findChildViewById(rootView, id);
      if (rbRoleDirector == null) {
        break missingId;
      }

      id = R.id.rb_role_recorder;
      RadioButton rbRoleRecorder = ViewBindings.findChildViewById(rootView, id);
      if (rbRoleRecorder == null) {
        break missingId;
      }

      id = R.id.rb_role_referee;
      RadioButton rbRoleReferee = ViewBindings.findChildViewById(rootView, id);
      if (rbRoleReferee == null) {
        break missingId;
      }

      id = R.id.rg_login_role;
      RadioGroup rgLoginRole = ViewBindings.findChildViewById(rootView, id);
      if (rgLoginRole == null) {
        break missingId;
      }

      // Needs no lookup or null check, because the root itself is used; the cast throws
      // ClassCastException if the layout root is not a LinearLayout.
      LinearLayout rootLogin = (LinearLayout) rootView;

      id = R.id.tv_login_code;
      TextView tvLoginCode = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginCode == null) {
        break missingId;
      }

      return new DialogDeviceLoginBinding((LinearLayout) rootView, btnLoginLater, btnLoginOk,
          etLoginAlias, etLoginPwd, rbRoleDirector, rbRoleRecorder, rbRoleReferee, rgLoginRole,
          rootLogin, tvLoginCode);
    }
    // Only reached through a break; getResourceName turns the numeric ID into its readable
    // resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
