/*
 * Binds the views of layout acitivty_asknhs_forgot_password to typed final fields so callers reach
 * them without their own findViewById calls. A caller either calls inflate, which inflates the
 * layout and hands its root to bind, or calls bind directly on a view it already inflated. bind
 * looks up each required id beneath the root and wraps the two included layouts in their own
 * binding classes. It then builds the immutable instance through the private constructor, and the
 * first id it cannot find ends the lookups with a NullPointerException naming that id.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.evvavel.R;
import com.evvavel.sdk.databinding.CircularProgressFullscreenBinding;
import com.evvavel.sdk.ui.EvvavelToolbar;
import com.evvavel.ui.LoginTextInputLayout;

public final class AcitivtyAsknhsForgotPasswordBinding implements ViewBinding {
  /**
   * Root of the inflated layout and the value getRoot returns; bind casts the view it is given to
   * ConstraintLayout, so a root of any other type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView backToLoginTextView;

  @NonNull
  public final TextInputEditText emailForgotField;

  @NonNull
  public final LoginTextInputLayout emailForgotLayout;

  /**
   * Holds a binding for the included footer rather than a plain view; FooterPoweredByBinding.bind
   * resolves and checks the views inside the include.
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  /**
   * Also a nested binding: the view found under progress_bar is handed to
   * CircularProgressFullscreenBinding.bind.
   */
  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  @NonNull
  public final Button requestPasswordButton;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final TextView tvInputHeader;

  /**
   * Private, so instances come only from bind, after all eight lookups have succeeded; it only
   * stores the references it is given.
   */
  private AcitivtyAsknhsForgotPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView backToLoginTextView, @NonNull TextInputEditText emailForgotField,
      @NonNull LoginTextInputLayout emailForgotLayout,
      @NonNull FooterPoweredByBinding includedFooter,
      @NonNull CircularProgressFullscreenBinding progressBar,
      @NonNull Button requestPasswordButton, @NonNull EvvavelToolbar evvavelToolbar,
      @NonNull TextView tvInputHeader) {
    this.rootView = rootView;
    this.backToLoginTextView = backToLoginTextView;
    this.emailForgotField = emailForgotField;
    this.emailForgotLayout = emailForgotLayout;
    this.includedFooter = includedFooter;
    this.progressBar = progressBar;
    this.requestPasswordButton = requestPasswordButton;
    this.evvavelToolbar = evvavelToolbar;
    this.tvInputHeader = tvInputHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AcitivtyAsknhsForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AcitivtyAsknhsForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attaching, so here parent only supplies layout params
    // and the explicit addView below does the attaching. When attachToParent is true, parent must
    // be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.acitivty_asknhs_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AcitivtyAsknhsForgotPasswordBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Each lookup stores its id before searching, so a break leaves id holding the id that was not
    // found, and only the first missing view is reported. Example: if email_forgot_field is
    // absent, the block ends after the second lookup with id equal to R.id.email_forgot_field.
    missingId: {
      id = R.id.back_to_login_text_view;
      TextView backToLoginTextView = rootView.findViewById(id);
      if (backToLoginTextView == null) {
        break missingId;
      }

      id = R.id.email_forgot_field;
      TextInputEditText emailForgotField = rootView.findViewById(id);
      if (emailForgotField == null) {
        break missingId;
      }

      id = R.id.email_forgot_layout;
      LoginTextInputLayout emailForgotLayout = rootView.findViewById(id);
      if (emailForgotLayout == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      // The include is found by the id given to the include and then bound; a missing view inside
      // it makes the nested bind throw, not this method.
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      id = R.id.progress_bar;
      View progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      CircularProgressFullscreenBinding binding_progressBar = CircularProgressFullscreenBinding.bind(progressBar);

      id = R.id.request_password_button;
      Button requestPasswordButton = rootView.findViewById(id);
      if (requestPasswordButton == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.tv_input_header;
      TextView tvInputHeader = rootView.findViewById(id);
      if (tvInputHeader == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view.
      return new AcitivtyAsknhsForgotPasswordBinding((ConstraintLayout) rootView, backToLoginTextView,
          emailForgotField, emailForgotLayout, binding_includedFooter, binding_progressBar,
          requestPasswordButton, evvavelToolbar, tvInputHeader);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // says which view is missing instead of giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
