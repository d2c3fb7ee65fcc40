/*
 * Turns an inflated activity_web_view tree into typed fields. Both inflate overloads inflate the
 * layout, attach it to the parent only if asked, and pass the root to bind. bind finds each
 * required id in a fixed order and either builds the binding or throws for the first id it cannot
 * find.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;
import com.evvavel.sdk.ui.EvvavelToolbar;

/**
 * Holds the views of activity_web_view: the toolbar, the web page and the Done button that
 * replaces the toolbar in full-screen mode.
 */
public final class ActivityWebViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button doneButton;

  @NonNull
  public final FrameLayout doneButtonContainer;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  /**
   * A nested binding rather than a View, because progress_bar is an included layout whose child is
   * reached through it.
   */
  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  @NonNull
  public final WebView webView;

  private ActivityWebViewBinding(@NonNull ConstraintLayout rootView, @NonNull Button doneButton,
      @NonNull FrameLayout doneButtonContainer, @NonNull EvvavelToolbar evvavelToolbar,
      @NonNull CircularProgressFullscreenBinding progressBar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.doneButton = doneButton;
    this.doneButtonContainer = doneButtonContainer;
    this.evvavelToolbar = evvavelToolbar;
    this.progressBar = progressBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than the parent, so
    // bind receives the view it expects; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_web_view, parent, false);
    // With attachToParent true, parent must not be null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a view already inflated from activity_web_view. It throws NullPointerException naming
   * the first required id not found.
   */
  @NonNull
  public static ActivityWebViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A break jumps past the return to the throw at the end, with id still holding the lookup that
    // failed.
    missingId: {
      id = R.id.done_button;
      Button doneButton = rootView.findViewById(id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.done_button_container;
      FrameLayout doneButtonContainer = rootView.findViewById(id);
      if (doneButtonContainer == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      // Lookups run in field order, so if both progress_bar and web_view are missing, only
      // progress_bar is reported.
      id = R.id.progress_bar;
      View progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      // An included layout: its own views are checked by CircularProgressFullscreenBinding.bind.
      CircularProgressFullscreenBinding binding_progressBar = CircularProgressFullscreenBinding.bind(progressBar);

      id = R.id.web_view;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ActivityWebViewBinding((ConstraintLayout) rootView, doneButton,
          doneButtonContainer, evvavelToolbar, binding_progressBar, webView);
    }
    // Resolves the int id to its full name, such as package:id/web_view, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
