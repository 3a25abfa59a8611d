/*
 * Declares the typed binding for the view_no_network layout, whose four public final fields hold
 * the OK button, image, message text and ConstraintLayout container, set once by the constructor.
 * The static inflate and bind overloads that take no component pass the DataBindingUtil default
 * component to the deprecated overloads. Those overloads inflate or bind R.layout.view_no_network
 * through ViewDataBinding, while the view lookup itself is done in ViewNoNetworkBindingImpl.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velvivio.tallavo.R;

public abstract class ViewNoNetworkBinding extends ViewDataBinding {
  @NonNull
  public final Button tallavoAddTraditionalNoNetworkBtnOk;

  @NonNull
  public final ImageView tallavoAddTraditionalNoNetworkImage;

  @NonNull
  public final TextView tallavoAddTraditionalNoNetworkText;

  @NonNull
  public final ConstraintLayout tallavoAddTraditionalTallavoNoInternetView;

  /**
   * _localFieldCount is passed through to ViewDataBinding as the number of observable fields this
   * binding tracks; the Impl passes 0.
   */
  public ViewNoNetworkBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button tallavoAddTraditionalNoNetworkBtnOk, ImageView tallavoAddTraditionalNoNetworkImage,
      TextView tallavoAddTraditionalNoNetworkText,
      ConstraintLayout tallavoAddTraditionalTallavoNoInternetView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tallavoAddTraditionalNoNetworkBtnOk = tallavoAddTraditionalNoNetworkBtnOk;
    this.tallavoAddTraditionalNoNetworkImage = tallavoAddTraditionalNoNetworkImage;
    this.tallavoAddTraditionalNoNetworkText = tallavoAddTraditionalNoNetworkText;
    this.tallavoAddTraditionalTallavoNoInternetView = tallavoAddTraditionalTallavoNoInternetView;
  }

  @NonNull
  public static ViewNoNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ViewNoNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static ViewNoNetworkBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewNoNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Forwards the parent and the attachToRoot choice together with the layout id, so the returned
    // binding's root is the inflated view_no_network tree.
    return ViewDataBinding.<ViewNoNetworkBinding>inflateInternal(inflater, R.layout.view_no_network, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ViewNoNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ViewNoNetworkBinding>inflateInternal(inflater, R.layout.view_no_network, null, false, component);
  }

  @Deprecated
  public static ViewNoNetworkBinding bind(@NonNull View view, @Nullable Object component) {
    // The library call returns a general ViewDataBinding, so the result is cast to this type.
    return (ViewNoNetworkBinding)bind(component, view, R.layout.view_no_network);
  }
}
