package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

/**
 * Holds the views of multiselect_continue_button, the Continue button pinned to the bottom of
 * the conversation screen for multi-select lists.
 */
public final class MultiselectContinueButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button submitButton;

  private MultiselectContinueButtonBinding(@NonNull FrameLayout rootView,
      @NonNull Button submitButton) {
    this.rootView = rootView;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiselectContinueButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is used directly in addView.
   */
  @NonNull
  public static MultiselectContinueButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.multiselect_continue_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a view already inflated from multiselect_continue_button. It throws NullPointerException
   * naming the first required id not found.
   */
  @NonNull
  public static MultiselectContinueButtonBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.submit_button;
      Button submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      return new MultiselectContinueButtonBinding((FrameLayout) rootView, submitButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
