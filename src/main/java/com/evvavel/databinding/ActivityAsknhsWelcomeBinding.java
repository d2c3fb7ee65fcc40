/*
 * Binds the welcome screen layout to typed fields along an inflate-then-bind path. Both inflate
 * methods end in bind, which looks up each required ID in order and throws, naming the first
 * missing ID, before any instance exists. One entry is a nested binding rather than a view: the
 * included footer's root is found by ID and passed to FooterPoweredByBinding.bind, and that result
 * is what the field holds. Another entry, welcomeContent, is not looked up at all but is the root
 * itself.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelToolbar;

public final class ActivityAsknhsWelcomeBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button createAccountButton;

  @NonNull
  public final TextView header;

  @NonNull
  public final TextView headerDetails;

  @NonNull
  public final ImageView imageCircle;

  @NonNull
  public final ImageView imageMolly;

  /**
   * Holds the object returned by FooterPoweredByBinding.bind for the included footer, not the
   * footer view found by ID.
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  @NonNull
  public final Button loginExistingButton;

  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  /**
   * Refers to the same CoordinatorLayout as rootView, so this field and getRoot return one object.
   */
  @NonNull
  public final CoordinatorLayout welcomeContent;

  @NonNull
  public final LinearLayout welcomeTextContainer;

  private ActivityAsknhsWelcomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Button createAccountButton, @NonNull TextView header,
      @NonNull TextView headerDetails, @NonNull ImageView imageCircle,
      @NonNull ImageView imageMolly, @NonNull FooterPoweredByBinding includedFooter,
      @NonNull Button loginExistingButton, @NonNull ConstraintLayout mainContainer,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull CoordinatorLayout welcomeContent,
      @NonNull LinearLayout welcomeTextContainer) {
    this.rootView = rootView;
    this.createAccountButton = createAccountButton;
    this.header = header;
    this.headerDetails = headerDetails;
    this.imageCircle = imageCircle;
    this.imageMolly = imageMolly;
    this.includedFooter = includedFooter;
    this.loginExistingButton = loginExistingButton;
    this.mainContainer = mainContainer;
    this.evvavelToolbar = evvavelToolbar;
    this.welcomeContent = welcomeContent;
    this.welcomeTextContainer = welcomeTextContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAsknhsWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAsknhsWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the inflater from attaching: parent only supplies layout params for the root,
    // and the optional addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_asknhs_welcome, parent, false);
    // attachToParent true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAsknhsWelcomeBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the exception below can name the missing view.
    int id;
    missingId: {
      id = R.id.create_account_button;
      Button createAccountButton = rootView.findViewById(id);
      if (createAccountButton == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_details;
      TextView headerDetails = rootView.findViewById(id);
      if (headerDetails == null) {
        break missingId;
      }

      id = R.id.image_circle;
      ImageView imageCircle = rootView.findViewById(id);
      if (imageCircle == null) {
        break missingId;
      }

      id = R.id.image_molly;
      ImageView imageMolly = rootView.findViewById(id);
      if (imageMolly == null) {
        break missingId;
      }

      id = R.id.included_footer;
      // Found as a plain View because only its presence is checked here; the nested bind call
      // below receives it.
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      // Runs in the middle of the lookup order, before the checks for login_existing_button and
      // the IDs after it.
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      id = R.id.login_existing_button;
      Button loginExistingButton = rootView.findViewById(id);
      if (loginExistingButton == null) {
        break missingId;
      }

      id = R.id.main_container;
      ConstraintLayout mainContainer = rootView.findViewById(id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      // No lookup and no break: the root is cast directly, so a root that is not a
      // CoordinatorLayout throws ClassCastException here, not the missing-view exception.
      CoordinatorLayout welcomeContent = (CoordinatorLayout) rootView;

      id = R.id.welcome_text_container;
      LinearLayout welcomeTextContainer = rootView.findViewById(id);
      if (welcomeTextContainer == null) {
        break missingId;
      }

      return new ActivityAsknhsWelcomeBinding((CoordinatorLayout) rootView, createAccountButton,
          header, headerDetails, imageCircle, imageMolly, binding_includedFooter,
          loginExistingButton, mainContainer, evvavelToolbar, welcomeContent, welcomeTextContainer);
    }
    // id holds the last ID tried. For example, a missing evvavel_toolbar, with every earlier check
    // passed, makes the message name evvavel_toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
