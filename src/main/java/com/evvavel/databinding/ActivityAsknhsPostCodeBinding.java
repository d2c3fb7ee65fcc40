/*
 * Holds typed references to the views of the post code layout, built either by inflating that
 * layout or by binding an existing view tree. Both inflate variants end in bind, which looks up
 * each required id under the root and passes the results to the private constructor, so an
 * instance exists only once every view has been found. The footer and progress bar are included
 * layouts wrapped in their own binding objects, and any missing view aborts with a
 * NullPointerException that names its resource.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;
import com.evvavel.sdk.databinding.CircularProgressFullscreenBinding;
import com.evvavel.sdk.ui.EvvavelToolbar;

public final class ActivityAsknhsPostCodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView imageMolly;

  /**
   * This is a binding for the included footer layout rather than a plain view, so the footer's
   * inner views are reached through this object.
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  @NonNull
  public final EditText postcodeField;

  @NonNull
  public final FrameLayout postcodeFieldContainer;

  @NonNull
  public final TextView postcodeTitleText;

  /**
   * Like includedFooter, this is a nested binding for the included progress layout rather than a
   * plain view.
   */
  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final ConstraintLayout welcomePane;

  /**
   * The constructor is private so that only bind creates instances, which means every argument has
   * already passed a null check.
   */
  private ActivityAsknhsPostCodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button continueButton, @NonNull Guideline guideline, @NonNull ImageView imageMolly,
      @NonNull FooterPoweredByBinding includedFooter, @NonNull EditText postcodeField,
      @NonNull FrameLayout postcodeFieldContainer, @NonNull TextView postcodeTitleText,
      @NonNull CircularProgressFullscreenBinding progressBar,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull ConstraintLayout welcomePane) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.guideline = guideline;
    this.imageMolly = imageMolly;
    this.includedFooter = includedFooter;
    this.postcodeField = postcodeField;
    this.postcodeFieldContainer = postcodeFieldContainer;
    this.postcodeTitleText = postcodeTitleText;
    this.progressBar = progressBar;
    this.evvavelToolbar = evvavelToolbar;
    this.welcomePane = welcomePane;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view that bind received, already cast to ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static ActivityAsknhsPostCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes have nothing to resolve against, and the
    // caller must attach the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAsknhsPostCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added afterwards, so bind sees the same
    // finished tree either way, while parent still supplies the layout params. If attachToParent
    // is true, parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.activity_asknhs_post_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAsknhsPostCodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id still holding the missing resource and
    // skips the return, so only the first missing view in this order is reported.
    missingId: {
      id = R.id.continue_button;
      Button continueButton = rootView.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = rootView.findViewById(id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.image_molly;
      ImageView imageMolly = rootView.findViewById(id);
      if (imageMolly == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      // The footer's own bind checks its inner views and may throw before the remaining lookups
      // here run.
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      id = R.id.postcode_field;
      EditText postcodeField = rootView.findViewById(id);
      if (postcodeField == null) {
        break missingId;
      }

      id = R.id.postcode_field_container;
      FrameLayout postcodeFieldContainer = rootView.findViewById(id);
      if (postcodeFieldContainer == null) {
        break missingId;
      }

      id = R.id.postcode_title_text;
      TextView postcodeTitleText = rootView.findViewById(id);
      if (postcodeTitleText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      View progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      CircularProgressFullscreenBinding binding_progressBar = CircularProgressFullscreenBinding.bind(progressBar);

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.welcome_pane;
      ConstraintLayout welcomePane = rootView.findViewById(id);
      if (welcomePane == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout. A root of another type throws
      // ClassCastException here, after every lookup has succeeded.
      return new ActivityAsknhsPostCodeBinding((ConstraintLayout) rootView, continueButton,
          guideline, imageMolly, binding_includedFooter, postcodeField, postcodeFieldContainer,
          postcodeTitleText, binding_progressBar, evvavelToolbar, welcomePane);
    }
    // getResourceName gives the full package:id/entry name, for example ending in
    // id/postcode_field, which the message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
