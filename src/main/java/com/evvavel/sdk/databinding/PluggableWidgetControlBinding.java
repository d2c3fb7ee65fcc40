package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;
import wendu.webviewjavascriptbridge.WVJBWebView;

/**
 * Holds the views of pluggable_widget_control, a <merge> layout added to a PluggableWidgetControl:
 * the bridge web view and the guideline below the avatar that it can be pinned to.
 */
public final class PluggableWidgetControlBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Guideline pluggableWidgetGuideline;

  @NonNull
  public final WVJBWebView wvJBWebView;

  private PluggableWidgetControlBinding(@NonNull View rootView,
      @NonNull Guideline pluggableWidgetGuideline, @NonNull WVJBWebView wvJBWebView) {
    this.rootView = rootView;
    this.pluggableWidgetGuideline = pluggableWidgetGuideline;
    this.wvJBWebView = wvJBWebView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * The layout's root is a <merge>, so its views are added straight to parent, which then
   * serves as the root of this binding.
   */
  @NonNull
  public static PluggableWidgetControlBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.pluggable_widget_control, parent);
    return bind(parent);
  }

  /**
   * Takes the parent that pluggable_widget_control was merged into. It throws NullPointerException
   * naming the first required id not found.
   */
  @NonNull
  public static PluggableWidgetControlBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.pluggable_widget_guideline;
      Guideline pluggableWidgetGuideline = rootView.findViewById(id);
      if (pluggableWidgetGuideline == null) {
        break missingId;
      }

      id = R.id.wvJBWebView;
      WVJBWebView wvJBWebView = rootView.findViewById(id);
      if (wvJBWebView == null) {
        break missingId;
      }

      return new PluggableWidgetControlBinding(rootView, pluggableWidgetGuideline, wvJBWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
