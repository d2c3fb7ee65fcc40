/*
 * Binds the views of layout activity_asknhs_assessments to typed final fields for the screen's
 * recycler view, avatar, video call control, images and footer. inflate inflates the layout, adds
 * it to a parent only when asked, and hands the root to bind. bind finds fourteen views by id
 * beneath the root, in a fixed order, wraps the included footer in its own binding and passes
 * everything to the private constructor. If any lookup returns null, bind stops at that id and
 * throws a NullPointerException whose message carries the resource name of the missing view.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.dd.ShadowLayout;
import com.evvavel.R;
import com.evvavel.sdk.ui.EvvavelAvatarView;
import com.evvavel.sdk.ui.recyclerview.TransparentHeaderRecyclerView;

public final class ActivityAsknhsAssessmentsBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; bind fills it by casting its argument to ConstraintLayout, so
   * the layout's root must be of that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Unlike the other views, this one uses a RecyclerView type from
   * com.evvavel.sdk.ui.recyclerview; bind only finds it and sets nothing on it.
   */
  @NonNull
  public final TransparentHeaderRecyclerView assessmentMenuRecyclerView;

  @NonNull
  public final EvvavelAvatarView avatarView;

  @NonNull
  public final ImageView avatarViewBackgroundImage;

  @NonNull
  public final RelativeLayout avatarViewWhiteOverlay;

  /**
   * The video call control is bound as four views under four ids (btn_video_call, its image,
   * layout and text); bind requires each of them.
   */
  @NonNull
  public final ShadowLayout btnVideoCall;

  @NonNull
  public final ImageView btnVideoCallImage;

  @NonNull
  public final LinearLayout btnVideoCallLayout;

  @NonNull
  public final TextView btnVideoCallText;

  /**
   * A Guideline is a view in ConstraintLayout, so it is found and required like any other id in
   * the layout.
   */
  @NonNull
  public final Guideline guidelineHalfScreen;

  @NonNull
  public final ImageView imageCircle;

  @NonNull
  public final ImageView imageNHS;

  /**
   * Nested binding for the included footer; FooterPoweredByBinding.bind checks the views inside
   * the include.
   */
  @NonNull
  public final FooterPoweredByBinding includedFooter;

  /**
   * Found by id beneath the root like the other views, separately from the rootView field.
   */
  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final ImageView settingsImage;

  /**
   * Private, so the only way to get an instance is through bind or inflate, after all fourteen
   * lookups have succeeded; it only copies the references into the final fields.
   */
  private ActivityAsknhsAssessmentsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TransparentHeaderRecyclerView assessmentMenuRecyclerView,
      @NonNull EvvavelAvatarView avatarView, @NonNull ImageView avatarViewBackgroundImage,
      @NonNull RelativeLayout avatarViewWhiteOverlay, @NonNull ShadowLayout btnVideoCall,
      @NonNull ImageView btnVideoCallImage, @NonNull LinearLayout btnVideoCallLayout,
      @NonNull TextView btnVideoCallText, @NonNull Guideline guidelineHalfScreen,
      @NonNull ImageView imageCircle, @NonNull ImageView imageNHS,
      @NonNull FooterPoweredByBinding includedFooter, @NonNull ConstraintLayout mainContainer,
      @NonNull ImageView settingsImage) {
    this.rootView = rootView;
    this.assessmentMenuRecyclerView = assessmentMenuRecyclerView;
    this.avatarView = avatarView;
    this.avatarViewBackgroundImage = avatarViewBackgroundImage;
    this.avatarViewWhiteOverlay = avatarViewWhiteOverlay;
    this.btnVideoCall = btnVideoCall;
    this.btnVideoCallImage = btnVideoCallImage;
    this.btnVideoCallLayout = btnVideoCallLayout;
    this.btnVideoCallText = btnVideoCallText;
    this.guidelineHalfScreen = guidelineHalfScreen;
    this.imageCircle = imageCircle;
    this.imageNHS = imageNHS;
    this.includedFooter = includedFooter;
    this.mainContainer = mainContainer;
    this.settingsImage = settingsImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAsknhsAssessmentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; the root then gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAsknhsAssessmentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching; when a parent is given it only supplies layout params,
    // and the addView below attaches the view. A true attachToParent needs a non-null parent,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.activity_asknhs_assessments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAsknhsAssessmentsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Labelled block: each step writes the id first and breaks out on a null result, so after the
    // block id names the first view that was missing. Example: with imageNHS absent, the ten
    // lookups before it succeed and id ends as R.id.imageNHS.
    missingId: {
      id = R.id.assessment_menu_recycler_view;
      TransparentHeaderRecyclerView assessmentMenuRecyclerView = rootView.findViewById(id);
      if (assessmentMenuRecyclerView == null) {
        break missingId;
      }

      id = R.id.avatar_view;
      EvvavelAvatarView avatarView = rootView.findViewById(id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.avatar_view_background_image;
      ImageView avatarViewBackgroundImage = rootView.findViewById(id);
      if (avatarViewBackgroundImage == null) {
        break missingId;
      }

      id = R.id.avatar_view_white_overlay;
      RelativeLayout avatarViewWhiteOverlay = rootView.findViewById(id);
      if (avatarViewWhiteOverlay == null) {
        break missingId;
      }

      id = R.id.btn_video_call;
      ShadowLayout btnVideoCall = rootView.findViewById(id);
      if (btnVideoCall == null) {
        break missingId;
      }

      id = R.id.btn_video_call_image;
      ImageView btnVideoCallImage = rootView.findViewById(id);
      if (btnVideoCallImage == null) {
        break missingId;
      }

      id = R.id.btn_video_call_layout;
      LinearLayout btnVideoCallLayout = rootView.findViewById(id);
      if (btnVideoCallLayout == null) {
        break missingId;
      }

      id = R.id.btn_video_call_text;
      TextView btnVideoCallText = rootView.findViewById(id);
      if (btnVideoCallText == null) {
        break missingId;
      }

      id = R.id.guideline_half_screen;
      Guideline guidelineHalfScreen = rootView.findViewById(id);
      if (guidelineHalfScreen == null) {
        break missingId;
      }

      id = R.id.image_circle;
      ImageView imageCircle = rootView.findViewById(id);
      if (imageCircle == null) {
        break missingId;
      }

      id = R.id.imageNHS;
      ImageView imageNHS = rootView.findViewById(id);
      if (imageNHS == null) {
        break missingId;
      }

      id = R.id.included_footer;
      View includedFooter = rootView.findViewById(id);
      if (includedFooter == null) {
        break missingId;
      }
      // The include is found by its include id and passed to the footer binding's own bind, which
      // throws if one of its inner views is missing.
      FooterPoweredByBinding binding_includedFooter = FooterPoweredByBinding.bind(includedFooter);

      id = R.id.main_container;
      ConstraintLayout mainContainer = rootView.findViewById(id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.settings_image;
      ImageView settingsImage = rootView.findViewById(id);
      if (settingsImage == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups found a view; the cast is the same one that yields
      // rootView.
      return new ActivityAsknhsAssessmentsBinding((ConstraintLayout) rootView,
          assessmentMenuRecyclerView, avatarView, avatarViewBackgroundImage, avatarViewWhiteOverlay,
          btnVideoCall, btnVideoCallImage, btnVideoCallLayout, btnVideoCallText, guidelineHalfScreen,
          imageCircle, imageNHS, binding_includedFooter, mainContainer, settingsImage);
    }
    // getResourceName maps the numeric id to its package:type/entry name, so the exception names
    // the missing view rather than giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
