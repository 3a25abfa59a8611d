/*
 * Holds typed references to the views of the login layout and offers static factories that either
 * attach to an existing view tree or inflate the layout. Every factory ends in the base class's
 * bind or inflateInternal with R.layout.activity_login_main and then casts the result. The
 * overloads without a component first fetch DataBindingUtil's default one and forward to the
 * overload that takes it. The nine view fields are set once in the constructor and are final.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;

public abstract class ActivityLoginMainBinding extends ViewDataBinding {
  @NonNull
  public final Space barrier;

  @NonNull
  public final EditText edittextCountrynumber;

  @NonNull
  public final EditText edittextNumber;

  @NonNull
  public final Button login;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView passwordLogin;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final Button signUp;

  @NonNull
  public final TextView smsWarn;

  /**
   * Views arrive in this parameter order and callers must keep it, because several share a type
   * (two EditTexts, three TextViews, two Buttons), so swapped arguments still compile but put the
   * wrong view in a field; _localFieldCount goes straight to the base class.
   */
  public ActivityLoginMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Space barrier, EditText edittextCountrynumber, EditText edittextNumber, Button login,
      ImageView logo, TextView passwordLogin, TextView privacyPolicy, Button signUp,
      TextView smsWarn) {
    super(_bindingComponent, _root, _localFieldCount);
    this.barrier = barrier;
    this.edittextCountrynumber = edittextCountrynumber;
    this.edittextNumber = edittextNumber;
    this.login = login;
    this.logo = logo;
    this.passwordLogin = passwordLogin;
    this.privacyPolicy = privacyPolicy;
    this.signUp = signUp;
    this.smsWarn = smsWarn;
  }

  /**
   * Attaches to a view tree that was already inflated and is expected to come from
   * activity_login_main, using the default component.
   */
  public static ActivityLoginMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLoginMainBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityLoginMainBinding)bind(component, view, R.layout.activity_login_main);
  }

  @NonNull
  public static ActivityLoginMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityLoginMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityLoginMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When root is non-null and attachToRoot is false, root only supplies layout parameters to the
    // inflated tree; the cast relies on the layout resolving to this binding class.
    return (ActivityLoginMainBinding)inflateInternal(inflater, R.layout.activity_login_main, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivityLoginMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ActivityLoginMainBinding)inflateInternal(inflater, R.layout.activity_login_main, null, false, component);
  }
}
