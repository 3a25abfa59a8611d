/*
 * Gives typed access to four views of the fragment_vitas layout: an add-device card, the home
 * ConstraintLayout, a RecyclerView for devices and a SwipeRefreshLayout. It declares no bindable
 * variables. The static inflate and bind methods pass R.layout.fragment_vitas to ViewDataBinding,
 * which returns the concrete subclass with these fields filled. The overloads without a component
 * argument forward to the deprecated ones with DataBindingUtil's default component.
 */
package com.velvivio.tallavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvivio.tallavo.R;

public abstract class FragmentVitasBinding extends ViewDataBinding {
  @NonNull
  public final CardView btnAddDevice;

  @NonNull
  public final ConstraintLayout layoutFragmentHome;

  @NonNull
  public final RecyclerView listVitasDevice;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * Stores the four views as given. The layout has no variables, so there are no bindable fields
   * to set up.
   */
  public FragmentVitasBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView btnAddDevice, ConstraintLayout layoutFragmentHome, RecyclerView listVitasDevice,
      SwipeRefreshLayout swipeRefresh) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnAddDevice = btnAddDevice;
    this.layoutFragmentHome = layoutFragmentHome;
    this.listVitasDevice = listVitasDevice;
    this.swipeRefresh = swipeRefresh;
  }

  @NonNull
  public static FragmentVitasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is false, the root only supplies layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentVitasBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Wraps an existing view inflated from fragment_vitas instead of creating a new hierarchy.
   */
  public static FragmentVitasBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentVitasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVitasBinding>inflateInternal(inflater, R.layout.fragment_vitas, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentVitasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the returned root view is detached.
    return ViewDataBinding.<FragmentVitasBinding>inflateInternal(inflater, R.layout.fragment_vitas, null, false, component);
  }

  @Deprecated
  public static FragmentVitasBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentVitasBinding)bind(component, view, R.layout.fragment_vitas);
  }
}
