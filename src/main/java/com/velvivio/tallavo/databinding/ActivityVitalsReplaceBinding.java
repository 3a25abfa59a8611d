/*
 * Declares the binding for the replace-prompt layout, exposing its yes and no buttons and title
 * text view as final fields, with no bindable variables. Every static inflate and bind overload
 * targets activity_vitals_replace. The shorter overloads supply the default binding component, and
 * the inflater-only form also uses a null parent without attaching.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;

public abstract class ActivityVitalsReplaceBinding extends ViewDataBinding {
  @NonNull
  public final Button no;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button yes;

  public ActivityVitalsReplaceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button no, TextView title, Button yes) {
    // The subclass maps the layout and passes the views in; this class only stores them.
    super(_bindingComponent, _root, _localFieldCount);
    this.no = no;
    this.title = title;
    this.yes = yes;
  }

  @NonNull
  public static ActivityVitalsReplaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component; a custom component needs the four-argument form.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVitalsReplaceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityVitalsReplaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object _bindingComponent) {
    return (ActivityVitalsReplaceBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_vitals_replace, null, false, _bindingComponent);
  }

  @Deprecated
  @NonNull
  public static ActivityVitalsReplaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object _bindingComponent) {
    return (ActivityVitalsReplaceBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_vitals_replace, root, attachToRoot, _bindingComponent);
  }

  public static ActivityVitalsReplaceBinding bind(@NonNull View view) {
    // Uses the default binding component and binds against the activity_vitals_replace layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityVitalsReplaceBinding bind(@NonNull View view,
      @Nullable Object _bindingComponent) {
    return (ActivityVitalsReplaceBinding)bind(_bindingComponent, view, R.layout.activity_vitals_replace);
  }
}
