/*
 * Binds the settings screen layout to typed fields, so callers reach each view without doing their
 * own lookups. A caller either inflates the layout through one of the two inflate methods, which
 * both end in bind, or calls bind on a view already inflated from that layout. bind looks up each
 * required ID beneath the root in field order. It stops at the first ID it cannot find and turns
 * that ID into a resource name for the exception message. The private constructor runs only after
 * every lookup succeeds, so a built instance never holds a null view and its fields never change
 * afterwards.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelToolbar;

public final class ActivityAsknhsSettingsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; it is the same object bind received, cast to ScrollView,
   * so this is the view a caller places on screen.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public view field is final and set once by the constructor. Each field points into the
   * tree under rootView, so changing these views changes what that tree shows.
   */
  @NonNull
  public final TextView appAccount;

  @NonNull
  public final LinearLayout appCopyright;

  @NonNull
  public final LinearLayout appFeedback;

  @NonNull
  public final TextView appFeedbackLabel;

  @NonNull
  public final TextView appInfo;

  @NonNull
  public final LinearLayout appPrivacy;

  @NonNull
  public final LinearLayout appTerms;

  @NonNull
  public final LinearLayout appUserName;

  @NonNull
  public final LinearLayout appVersion;

  @NonNull
  public final TextView appVersionTextView;

  @NonNull
  public final TextView copyrightLabelEvvavel;

  @NonNull
  public final LinearLayout nhsLoginSettings;

  @NonNull
  public final TextView nhsLoginSettingsBtnLabel;

  @NonNull
  public final ImageView nhsLoginSettingsImageView;

  @NonNull
  public final TextView nhsLoginSettingsTitle;

  @NonNull
  public final View nhsLoginSettingsTitleView;

  @NonNull
  public final View nhsLoginSettingsView;

  @NonNull
  public final TextView privacyBtnLabel;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final LinearLayout signOutButton;

  @NonNull
  public final TextView signOutLabel;

  @NonNull
  public final TextView termsBtnLabel;

  @NonNull
  public final TextView tvCopyrightLabel;

  @NonNull
  public final TextView tvVersionLabel;

  @NonNull
  public final TextView userAccountName;

  @NonNull
  public final TextView userNameTitle;

  /**
   * Private so that instances come only from bind, which has already checked each argument for
   * null; the constructor itself only stores references.
   */
  private ActivityAsknhsSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView appAccount,
      @NonNull LinearLayout appCopyright, @NonNull LinearLayout appFeedback,
      @NonNull TextView appFeedbackLabel, @NonNull TextView appInfo,
      @NonNull LinearLayout appPrivacy, @NonNull LinearLayout appTerms,
      @NonNull LinearLayout appUserName, @NonNull LinearLayout appVersion,
      @NonNull TextView appVersionTextView, @NonNull TextView copyrightLabelEvvavel,
      @NonNull LinearLayout nhsLoginSettings, @NonNull TextView nhsLoginSettingsBtnLabel,
      @NonNull ImageView nhsLoginSettingsImageView, @NonNull TextView nhsLoginSettingsTitle,
      @NonNull View nhsLoginSettingsTitleView, @NonNull View nhsLoginSettingsView,
      @NonNull TextView privacyBtnLabel, @NonNull EvvavelToolbar evvavelToolbar,
      @NonNull LinearLayout signOutButton, @NonNull TextView signOutLabel,
      @NonNull TextView termsBtnLabel, @NonNull TextView tvCopyrightLabel,
      @NonNull TextView tvVersionLabel, @NonNull TextView userAccountName,
      @NonNull TextView userNameTitle) {
    this.rootView = rootView;
    this.appAccount = appAccount;
    this.appCopyright = appCopyright;
    this.appFeedback = appFeedback;
    this.appFeedbackLabel = appFeedbackLabel;
    this.appInfo = appInfo;
    this.appPrivacy = appPrivacy;
    this.appTerms = appTerms;
    this.appUserName = appUserName;
    this.appVersion = appVersion;
    this.appVersionTextView = appVersionTextView;
    this.copyrightLabelEvvavel = copyrightLabelEvvavel;
    this.nhsLoginSettings = nhsLoginSettings;
    this.nhsLoginSettingsBtnLabel = nhsLoginSettingsBtnLabel;
    this.nhsLoginSettingsImageView = nhsLoginSettingsImageView;
    this.nhsLoginSettingsTitle = nhsLoginSettingsTitle;
    this.nhsLoginSettingsTitleView = nhsLoginSettingsTitleView;
    this.nhsLoginSettingsView = nhsLoginSettingsView;
    this.privacyBtnLabel = privacyBtnLabel;
    this.evvavelToolbar = evvavelToolbar;
    this.signOutButton = signOutButton;
    this.signOutLabel = signOutLabel;
    this.termsBtnLabel = termsBtnLabel;
    this.tvCopyrightLabel = tvCopyrightLabel;
    this.tvVersionLabel = tvVersionLabel;
    this.userAccountName = userAccountName;
    this.userNameTitle = userNameTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAsknhsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the root gets no layout params from a parent
    // and is added nowhere, so the caller must place it, for example with
    // setContentView(getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAsknhsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the inflater uses parent only to build the root's
    // layout params and returns the root rather than the parent; attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_asknhs_settings, parent, false);
    // Precondition: attachToParent true needs a non-null parent, because parent.addView is then
    // called and a null parent throws NullPointerException before any binding happens.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional addView, so a missing view is reported only after the root
    // has already been attached to parent.
    return bind(root);
  }

  /**
   * Works on any view whose tree holds the expected IDs, not just one fresh from inflate.
   * Assigning each findViewById result to a typed local inserts a cast. A view that exists under
   * an ID but has the wrong class therefore throws ClassCastException, not the missing-view
   * exception.
   */
  @NonNull
  public static ActivityAsknhsSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the exception below can name the missing view.
    int id;
    // Every failed check breaks to the code after this block, while success returns from inside
    // it, so reaching the throw means id still holds the ID that failed. Example: if app_privacy
    // is absent, the five lookups before it pass and the sixth breaks. The message then names
    // app_privacy, even if later IDs are also missing.
    missingId: {
      id = R.id.app_account;
      TextView appAccount = rootView.findViewById(id);
      if (appAccount == null) {
        break missingId;
      }

      id = R.id.app_copyright;
      LinearLayout appCopyright = rootView.findViewById(id);
      if (appCopyright == null) {
        break missingId;
      }

      id = R.id.app_feedback;
      LinearLayout appFeedback = rootView.findViewById(id);
      if (appFeedback == null) {
        break missingId;
      }

      id = R.id.app_feedback_label;
      TextView appFeedbackLabel = rootView.findViewById(id);
      if (appFeedbackLabel == null) {
        break missingId;
      }

      id = R.id.app_info;
      TextView appInfo = rootView.findViewById(id);
      if (appInfo == null) {
        break missingId;
      }

      id = R.id.app_privacy;
      LinearLayout appPrivacy = rootView.findViewById(id);
      if (appPrivacy == null) {
        break missingId;
      }

      id = R.id.app_terms;
      LinearLayout appTerms = rootView.findViewById(id);
      if (appTerms == null) {
        break missingId;
      }

      id = R.id.app_user_name;
      LinearLayout appUserName = rootView.findViewById(id);
      if (appUserName == null) {
        break missingId;
      }

      id = R.id.app_version;
      LinearLayout appVersion = rootView.findViewById(id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.app_version_text_view;
      TextView appVersionTextView = rootView.findViewById(id);
      if (appVersionTextView == null) {
        break missingId;
      }

      id = R.id.copyright_label_evvavel;
      TextView copyrightLabelEvvavel = rootView.findViewById(id);
      if (copyrightLabelEvvavel == null) {
        break missingId;
      }

      id = R.id.nhs_login_settings;
      LinearLayout nhsLoginSettings = rootView.findViewById(id);
      if (nhsLoginSettings == null) {
        break missingId;
      }

      id = R.id.nhs_login_settings_btn_label;
      TextView nhsLoginSettingsBtnLabel = rootView.findViewById(id);
      if (nhsLoginSettingsBtnLabel == null) {
        break missingId;
      }

      id = R.id.nhs_login_settings_image_view;
      ImageView nhsLoginSettingsImageView = rootView.findViewById(id);
      if (nhsLoginSettingsImageView == null) {
        break missingId;
      }

      id = R.id.nhs_login_settings_title;
      TextView nhsLoginSettingsTitle = rootView.findViewById(id);
      if (nhsLoginSettingsTitle == null) {
        break missingId;
      }

      id = R.id.nhs_login_settings_title_view;
      // Typed as plain View, so any widget class is accepted under this ID; only its presence is
      // checked, as with nhs_login_settings_view below.
      View nhsLoginSettingsTitleView = rootView.findViewById(id);
      if (nhsLoginSettingsTitleView == null) {
        break missingId;
      }

      id = R.id.nhs_login_settings_view;
      View nhsLoginSettingsView = rootView.findViewById(id);
      if (nhsLoginSettingsView == null) {
        break missingId;
      }

      id = R.id.privacy_btn_label;
      TextView privacyBtnLabel = rootView.findViewById(id);
      if (privacyBtnLabel == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      // Looked up as the project's own toolbar class, so the layout must declare that class or a
      // subclass under this ID, or the cast on assignment fails.
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.sign_out_button;
      LinearLayout signOutButton = rootView.findViewById(id);
      if (signOutButton == null) {
        break missingId;
      }

      id = R.id.sign_out_label;
      TextView signOutLabel = rootView.findViewById(id);
      if (signOutLabel == null) {
        break missingId;
      }

      id = R.id.terms_btn_label;
      TextView termsBtnLabel = rootView.findViewById(id);
      if (termsBtnLabel == null) {
        break missingId;
      }

      id = R.id.tv_copyright_label;
      TextView tvCopyrightLabel = rootView.findViewById(id);
      if (tvCopyrightLabel == null) {
        break missingId;
      }

      id = R.id.tv_version_label;
      TextView tvVersionLabel = rootView.findViewById(id);
      if (tvVersionLabel == null) {
        break missingId;
      }

      id = R.id.user_account_name;
      TextView userAccountName = rootView.findViewById(id);
      if (userAccountName == null) {
        break missingId;
      }

      id = R.id.user_name_title;
      TextView userNameTitle = rootView.findViewById(id);
      if (userNameTitle == null) {
        break missingId;
      }

      // The root is cast, not checked: a layout root other than a ScrollView throws
      // ClassCastException here, after every lookup has already passed.
      return new ActivityAsknhsSettingsBinding((ScrollView) rootView, appAccount, appCopyright,
          appFeedback, appFeedbackLabel, appInfo, appPrivacy, appTerms, appUserName, appVersion,
          appVersionTextView, copyrightLabelEvvavel, nhsLoginSettings, nhsLoginSettingsBtnLabel,
          nhsLoginSettingsImageView, nhsLoginSettingsTitle, nhsLoginSettingsTitleView,
          nhsLoginSettingsView, privacyBtnLabel, evvavelToolbar, signOutButton, signOutLabel,
          termsBtnLabel, tvCopyrightLabel, tvVersionLabel, userAccountName, userNameTitle);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, so the message names
    // the XML ID instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Being unchecked, this exception does not force callers of inflate or bind to handle it; it
    // signals a layout that does not match this class.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
