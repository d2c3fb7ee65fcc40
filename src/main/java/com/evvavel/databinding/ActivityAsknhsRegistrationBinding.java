/*
 * Holds typed references to the views of the registration form layout: five text fields, each
 * paired with a LoginTextInputLayout, plus an age checkbox, the registration button, a scroll
 * container, a toolbar and agreement text. The inflate variants create the layout and defer to
 * bind, which checks each required id under the root and wraps the footer and progress bar
 * includes in their own bindings. Only after that does bind call the private constructor. A
 * missing view stops the sequence and throws a NullPointerException carrying the resource name,
 * and the root view is exposed twice, through getRoot and through linearLayoutTop.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.evvavel.R;
import com.evvavel.sdk.databinding.CircularProgressFullscreenBinding;
import com.evvavel.sdk.ui.EvvavelToolbar;
import com.evvavel.ui.LoginTextInputLayout;

public final class ActivityAsknhsRegistrationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkboxAge;

  /**
   * Each of the five TextInputEditText fields has a matching LoginTextInputLayout field, and each
   * is looked up by its own id, so the layout must give both views an id.
   */
  @NonNull
  public final TextInputEditText dobField;

  @NonNull
  public final LoginTextInputLayout dobLayout;

  @NonNull
  public final TextInputEditText emailField;

  @NonNull
  public final LoginTextInputLayout emailLayout;

  @NonNull
  public final TextInputEditText genderField;

  @NonNull
  public final LoginTextInputLayout genderLayout;

  /**
   * This is a nested binding for the included footer layout, and its inner views are reached
   * through it rather than directly.
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  /**
   * This is not a child view: it is the same object as rootView, so anything done through it
   * applies to the whole screen.
   */
  @NonNull
  public final ConstraintLayout linearLayoutTop;

  @NonNull
  public final LinearLayout loginForm;

  @NonNull
  public final TextInputEditText passwordField;

  @NonNull
  public final LoginTextInputLayout passwordLayout;

  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  @NonNull
  public final Button registrationButton;

  @NonNull
  public final NestedScrollView scrollTop;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final TextView signUpAgreementText;

  @NonNull
  public final TextInputEditText surnameField;

  @NonNull
  public final LoginTextInputLayout surnameLayout;

  /**
   * The constructor is private so that only bind creates instances, after every view argument has
   * been checked for null.
   */
  private ActivityAsknhsRegistrationBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox checkboxAge, @NonNull TextInputEditText dobField,
      @NonNull LoginTextInputLayout dobLayout, @NonNull TextInputEditText emailField,
      @NonNull LoginTextInputLayout emailLayout, @NonNull TextInputEditText genderField,
      @NonNull LoginTextInputLayout genderLayout, @NonNull FooterPoweredByBinding includedFooter,
      @NonNull ConstraintLayout linearLayoutTop, @NonNull LinearLayout loginForm,
      @NonNull TextInputEditText passwordField, @NonNull LoginTextInputLayout passwordLayout,
      @NonNull CircularProgressFullscreenBinding progressBar, @NonNull Button registrationButton,
      @NonNull NestedScrollView scrollTop, @NonNull EvvavelToolbar evvavelToolbar,
      @NonNull TextView signUpAgreementText, @NonNull TextInputEditText surnameField,
      @NonNull LoginTextInputLayout surnameLayout) {
    this.rootView = rootView;
    this.checkboxAge = checkboxAge;
    this.dobField = dobField;
    this.dobLayout = dobLayout;
    this.emailField = emailField;
    this.emailLayout = emailLayout;
    this.genderField = genderField;
    this.genderLayout = genderLayout;
    this.includedFooter = includedFooter;
    this.linearLayoutTop = linearLayoutTop;
    this.loginForm = loginForm;
    this.passwordField = passwordField;
    this.passwordLayout = passwordLayout;
    this.progressBar = progressBar;
    this.registrationButton = registrationButton;
    this.scrollTop = scrollTop;
    this.evvavelToolbar = evvavelToolbar;
    this.signUpAgreementText = signUpAgreementText;
    this.surnameField = surnameField;
    this.surnameLayout = surnameLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root that bind cast to ConstraintLayout, which is the same object as
    // linearLayoutTop.
    return rootView;
  }

  @NonNull
  public static ActivityAsknhsRegistrationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not resolved against a container, and the
    // caller must attach the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAsknhsRegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added afterwards, so bind runs on the same tree
    // either way. If attachToParent is true while parent is null, addView throws.
    View root = inflater.inflate(R.layout.activity_asknhs_registration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAsknhsRegistrationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in a fixed order, and the first miss breaks out with id left on that resource.
    // For example, if both dob_field and email_field are absent, id stops at R.id.dob_field and
    // only that name reaches the message.
    missingId: {
      id = R.id.checkbox_age;
      CheckBox checkboxAge = rootView.findViewById(id);
      if (checkboxAge == null) {
        break missingId;
      }

      id = R.id.dob_field;
      TextInputEditText dobField = rootView.findViewById(id);
      if (dobField == null) {
        break missingId;
      }

      id = R.id.dob_layout;
      LoginTextInputLayout dobLayout = rootView.findViewById(id);
      if (dobLayout == null) {
        break missingId;
      }

      id = R.id.email_field;
      TextInputEditText emailField = rootView.findViewById(id);
      if (emailField == null) {
        break missingId;
      }

      id = R.id.email_layout;
      LoginTextInputLayout emailLayout = rootView.findViewById(id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.gender_field;
      TextInputEditText genderField = rootView.findViewById(id);
      if (genderField == null) {
        break missingId;
      }

      id = R.id.gender_layout;
      LoginTextInputLayout genderLayout = rootView.findViewById(id);
      if (genderLayout == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      // The footer's own bind checks its inner views and may throw before the lookups below run.
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      // This view is taken from the root instead of being looked up, so it has no null check and
      // cannot break out of the block. The cast throws ClassCastException if the root is not a
      // ConstraintLayout, and that happens before the later lookups run.
      ConstraintLayout linearLayoutTop = (ConstraintLayout) rootView;

      id = R.id.login_form;
      LinearLayout loginForm = rootView.findViewById(id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.password_field;
      TextInputEditText passwordField = rootView.findViewById(id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.password_layout;
      LoginTextInputLayout passwordLayout = rootView.findViewById(id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      View progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      // As with the footer, the progress layout's own bind may throw if its inner views are
      // missing.
      CircularProgressFullscreenBinding binding_progressBar = CircularProgressFullscreenBinding.bind(progressBar);

      id = R.id.registration_button;
      Button registrationButton = rootView.findViewById(id);
      if (registrationButton == null) {
        break missingId;
      }

      id = R.id.scroll_top;
      NestedScrollView scrollTop = rootView.findViewById(id);
      if (scrollTop == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.sign_up_agreement_text;
      TextView signUpAgreementText = rootView.findViewById(id);
      if (signUpAgreementText == null) {
        break missingId;
      }

      id = R.id.surname_field;
      TextInputEditText surnameField = rootView.findViewById(id);
      if (surnameField == null) {
        break missingId;
      }

      id = R.id.surname_layout;
      LoginTextInputLayout surnameLayout = rootView.findViewById(id);
      if (surnameLayout == null) {
        break missingId;
      }

      // This cast repeats the one made for linearLayoutTop and cannot fail once that earlier cast
      // has passed.
      return new ActivityAsknhsRegistrationBinding((ConstraintLayout) rootView, checkboxAge,
          dobField, dobLayout, emailField, emailLayout, genderField, genderLayout,
          binding_includedFooter, linearLayoutTop, loginForm, passwordField, passwordLayout,
          binding_progressBar, registrationButton, scrollTop, evvavelToolbar, signUpAgreementText,
          surnameField, surnameLayout);
    }
    // getResourceName turns the stored int into its package:id/entry form, for example one ending
    // in id/surname_layout, so the exception names the view to add to the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
