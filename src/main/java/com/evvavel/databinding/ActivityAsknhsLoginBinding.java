/*
 * Binds the views of layout activity_asknhs_login to typed final fields: the email and password
 * inputs, buttons, text links, a WebView and two included layouts. inflate inflates the layout,
 * optionally adds it to a parent and passes the root to bind. bind looks up seventeen views by id
 * in a fixed order and wraps the error box and footer includes in their own binding classes. It
 * takes the root itself as linearLayout2 without a lookup and builds the immutable instance
 * through the private constructor. The first id not found ends the lookups with a
 * NullPointerException naming it.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelToolbar;
import com.evvavel.ui.LoginTextInputLayout;

public final class ActivityAsknhsLoginBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; bind casts its argument to ConstraintLayout, so a layout whose
   * root is another type fails with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final TextInputEditText emailField;

  @NonNull
  public final LoginTextInputLayout emailLayout;

  /**
   * Nested binding: the view found under error_message_container is handed to
   * ErrorMessageBoxBinding.bind, which resolves the views inside that include.
   */
  @NonNull
  public final ErrorMessageBoxBinding errorMessageContainer;

  @NonNull
  public final ImageView imageCircle;

  /**
   * Nested binding for the included footer, filled through FooterPoweredByBinding.bind in the same
   * way as the error box.
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  /**
   * Refers to the same object as rootView, since bind takes the root itself rather than searching
   * by id; it is the only field filled without a lookup.
   */
  @NonNull
  public final ConstraintLayout linearLayout2;

  @NonNull
  public final ConstraintLayout loginForm;

  @NonNull
  public final ConstraintLayout mainContainer;

  /**
   * The password field and its layout are found separately from the email pair, each under its own
   * id and each required.
   */
  @NonNull
  public final TextInputEditText passwordField;

  @NonNull
  public final LoginTextInputLayout passwordLayout;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final ImageButton signInWithNHSLoginButton;

  @NonNull
  public final TextView signUpAgreementText;

  @NonNull
  public final TextView tvCreateAccount;

  @NonNull
  public final TextView tvForgotPassword;

  @NonNull
  public final TextView tvWelcomePlease;

  /**
   * Found and required like the other views; bind only stores it and does no loading or
   * configuration.
   */
  @NonNull
  public final WebView webView;

  /**
   * Private, so instances come only from bind, after all seventeen lookups have succeeded; the
   * root is passed twice, as rootView and as linearLayout2.
   */
  private ActivityAsknhsLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button continueButton, @NonNull TextInputEditText emailField,
      @NonNull LoginTextInputLayout emailLayout,
      @NonNull ErrorMessageBoxBinding errorMessageContainer, @NonNull ImageView imageCircle,
      @NonNull FooterPoweredByBinding includedFooter, @NonNull ConstraintLayout linearLayout2,
      @NonNull ConstraintLayout loginForm, @NonNull ConstraintLayout mainContainer,
      @NonNull TextInputEditText passwordField, @NonNull LoginTextInputLayout passwordLayout,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull ImageButton signInWithNHSLoginButton,
      @NonNull TextView signUpAgreementText, @NonNull TextView tvCreateAccount,
      @NonNull TextView tvForgotPassword, @NonNull TextView tvWelcomePlease,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.emailField = emailField;
    this.emailLayout = emailLayout;
    this.errorMessageContainer = errorMessageContainer;
    this.imageCircle = imageCircle;
    this.includedFooter = includedFooter;
    this.linearLayout2 = linearLayout2;
    this.loginForm = loginForm;
    this.mainContainer = mainContainer;
    this.passwordField = passwordField;
    this.passwordLayout = passwordLayout;
    this.evvavelToolbar = evvavelToolbar;
    this.signInWithNHSLoginButton = signInWithNHSLoginButton;
    this.signUpAgreementText = signUpAgreementText;
    this.tvCreateAccount = tvCreateAccount;
    this.tvForgotPassword = tvForgotPassword;
    this.tvWelcomePlease = tvWelcomePlease;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAsknhsLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAsknhsLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so a given parent only supplies layout params here and
    // addView below does the attaching. When attachToParent is true, parent must not be null
    // because addView is called on it.
    View root = inflater.inflate(R.layout.activity_asknhs_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAsknhsLoginBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Each step sets id before searching and breaks on null, so after the block id holds the first
    // id not found. Example: if password_field is absent, the block ends at the eighth lookup with
    // id equal to R.id.password_field, and the lookups after it are never tried.
    missingId: {
      id = R.id.continue_button;
      Button continueButton = rootView.findViewById(id);
      if (continueButton == null) {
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

      id = R.id.error_message_container;
      View errorMessageContainer = rootView.findViewById(id);
      if (errorMessageContainer == null) {
        break missingId;
      }
      // The include is found by the include's id and bound; views missing inside it make
      // ErrorMessageBoxBinding.bind throw, not this method.
      ErrorMessageBoxBinding binding_errorMessageContainer = ErrorMessageBoxBinding.bind(errorMessageContainer);

      id = R.id.image_circle;
      ImageView imageCircle = rootView.findViewById(id);
      if (imageCircle == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      // Taken from the root itself with no lookup and no null check; the cast is the same one the
      // constructor call below uses for rootView.
      ConstraintLayout linearLayout2 = (ConstraintLayout) rootView;

      id = R.id.login_form;
      ConstraintLayout loginForm = rootView.findViewById(id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.main_container;
      ConstraintLayout mainContainer = rootView.findViewById(id);
      if (mainContainer == null) {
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

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.signInWithNHSLoginButton;
      ImageButton signInWithNHSLoginButton = rootView.findViewById(id);
      if (signInWithNHSLoginButton == null) {
        break missingId;
      }

      id = R.id.sign_up_agreement_text;
      TextView signUpAgreementText = rootView.findViewById(id);
      if (signUpAgreementText == null) {
        break missingId;
      }

      id = R.id.tv_create_account;
      TextView tvCreateAccount = rootView.findViewById(id);
      if (tvCreateAccount == null) {
        break missingId;
      }

      id = R.id.tv_forgot_password;
      TextView tvForgotPassword = rootView.findViewById(id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      id = R.id.tv_welcome_please;
      TextView tvWelcomePlease = rootView.findViewById(id);
      if (tvWelcomePlease == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view.
      return new ActivityAsknhsLoginBinding((ConstraintLayout) rootView, continueButton, emailField,
          emailLayout, binding_errorMessageContainer, imageCircle, binding_includedFooter,
          linearLayout2, loginForm, mainContainer, passwordField, passwordLayout, evvavelToolbar,
          signInWithNHSLoginButton, signUpAgreementText, tvCreateAccount, tvForgotPassword,
          tvWelcomePlease, webView);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message names
    // the missing view instead of giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
