/*
 * Turns an inflated activity_evvavel tree into one object with a typed, non-null field for each
 * view the conversation screen uses. The two inflate overloads build the tree and pass its root to
 * bind, which looks up every required id in a fixed order, wraps the three included layouts in
 * their own binding classes and hands everything to the private constructor. Lookup stops at the
 * first id not found, so a binding either has every field set or is never created. The fields are
 * final and set once, so a binding stays tied to the single view tree it was built from.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;
import com.evvavel.sdk.ui.ConversationMenu;
import com.evvavel.sdk.ui.EvvavelAvatarView;
import com.evvavel.sdk.ui.HtmlTextView;
import com.evvavel.sdk.ui.PluggableWidgetControl;
import com.evvavel.sdk.ui.PulseView;
import com.evvavel.sdk.ui.VoiceTextInputControl;
import com.evvavel.sdk.ui.recyclerview.TransparentHeaderRecyclerView;

/**
 * Holds the views of activity_evvavel, the conversation screen: the avatar, its speech text,
 * the previous answer, every input control and the overlays above them. The includes
 * rounded_corners_image, multiselect_continue_button and device_waiting_layout get their own
 * bindings.
 */
public final class ActivityEvvavelBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the layout root to ConstraintLayout only after every lookup
   * has passed, so a root of another type throws ClassCastException there rather than
   * NullPointerException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * findViewById's result is cast to the declared type on assignment in bind, so a view with this
   * id but of another class throws ClassCastException instead of being reported as missing.
   */
  @NonNull
  public final TransparentHeaderRecyclerView alternativeRecyclerView;

  @NonNull
  public final HtmlTextView avatarSpeakText;

  @NonNull
  public final EvvavelAvatarView avatarView;

  @NonNull
  public final ImageView avatarViewBackground;

  @NonNull
  public final FrameLayout avatarViewContainer;

  /**
   * Typed as plain View, so any view class with this id is accepted.
   */
  @NonNull
  public final View avatarViewMask;

  @NonNull
  public final View avatarViewWhiteOverlay;

  @NonNull
  public final ConversationMenu conversationMenu;

  @NonNull
  public final ConstraintLayout conversationPauseOverlay;

  @NonNull
  public final FrameLayout conversationPauseOverlayButtonContainer;

  /**
   * Holds the binding of the included layout, not a view; its getRoot gives the view that bind
   * found under device_waiting_layout.
   */
  @NonNull
  public final DeviceWaitingLayoutBinding deviceWaitingLayout;

  @NonNull
  public final Button inputDateButton;

  @NonNull
  public final LinearLayout inputDatePanel;

  @NonNull
  public final DatePicker inputDatePicker;

  @NonNull
  public final EditText inputTextField;

  @NonNull
  public final LinearLayout inputTextPanel;

  @NonNull
  public final ImageButton inputTextSendButton;

  @NonNull
  public final VoiceTextInputControl inputVoicePanel;

  @NonNull
  public final NestedScrollView mainScrollView;

  @NonNull
  public final ConstraintLayout mainScrollableContainer;

  /**
   * Another nested binding; reach the included view through its getRoot.
   */
  @NonNull
  public final MultiselectContinueButtonBinding multiselectContinueButtonContainer;

  @NonNull
  public final PluggableWidgetControl pluggableWidgetControl;

  @NonNull
  public final TextView previousAnswerAvatarSpeakText;

  @NonNull
  public final Button previousAnswerButton;

  @NonNull
  public final FrameLayout previousAnswerButtonContainer;

  @NonNull
  public final LinearLayout previousAnswerContainer;

  /**
   * Declared as an ImageView, so only ImageView members are reachable through this field.
   */
  @NonNull
  public final ImageView progressBar;

  @NonNull
  public final PulseView pulsatorBottom;

  @NonNull
  public final PulseView pulsatorMiddle;

  /**
   * Looked up separately from alternativeRecyclerView and typed only as RecyclerView, so none of
   * TransparentHeaderRecyclerView's own members are reachable through it.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RoundedCornersImageBinding roundedCornersImage;

  @NonNull
  public final ImageView scrollIndicator;

  /**
   * Private, so bind is the only way to get an instance; by the time it runs, bind has already
   * checked every argument for null.
   */
  private ActivityEvvavelBinding(@NonNull ConstraintLayout rootView,
      @NonNull TransparentHeaderRecyclerView alternativeRecyclerView,
      @NonNull HtmlTextView avatarSpeakText, @NonNull EvvavelAvatarView avatarView,
      @NonNull ImageView avatarViewBackground, @NonNull FrameLayout avatarViewContainer,
      @NonNull View avatarViewMask, @NonNull View avatarViewWhiteOverlay,
      @NonNull ConversationMenu conversationMenu,
      @NonNull ConstraintLayout conversationPauseOverlay,
      @NonNull FrameLayout conversationPauseOverlayButtonContainer,
      @NonNull DeviceWaitingLayoutBinding deviceWaitingLayout, @NonNull Button inputDateButton,
      @NonNull LinearLayout inputDatePanel, @NonNull DatePicker inputDatePicker,
      @NonNull EditText inputTextField, @NonNull LinearLayout inputTextPanel,
      @NonNull ImageButton inputTextSendButton, @NonNull VoiceTextInputControl inputVoicePanel,
      @NonNull NestedScrollView mainScrollView, @NonNull ConstraintLayout mainScrollableContainer,
      @NonNull MultiselectContinueButtonBinding multiselectContinueButtonContainer,
      @NonNull PluggableWidgetControl pluggableWidgetControl,
      @NonNull TextView previousAnswerAvatarSpeakText, @NonNull Button previousAnswerButton,
      @NonNull FrameLayout previousAnswerButtonContainer,
      @NonNull LinearLayout previousAnswerContainer, @NonNull ImageView progressBar,
      @NonNull PulseView pulsatorBottom, @NonNull PulseView pulsatorMiddle,
      @NonNull RecyclerView recyclerView, @NonNull RoundedCornersImageBinding roundedCornersImage,
      @NonNull ImageView scrollIndicator) {
    this.rootView = rootView;
    this.alternativeRecyclerView = alternativeRecyclerView;
    this.avatarSpeakText = avatarSpeakText;
    this.avatarView = avatarView;
    this.avatarViewBackground = avatarViewBackground;
    this.avatarViewContainer = avatarViewContainer;
    this.avatarViewMask = avatarViewMask;
    this.avatarViewWhiteOverlay = avatarViewWhiteOverlay;
    this.conversationMenu = conversationMenu;
    this.conversationPauseOverlay = conversationPauseOverlay;
    this.conversationPauseOverlayButtonContainer = conversationPauseOverlayButtonContainer;
    // Stores the nested binding that bind built, not the raw include view, so callers reach that
    // layout's children through typed fields.
    this.deviceWaitingLayout = deviceWaitingLayout;
    this.inputDateButton = inputDateButton;
    this.inputDatePanel = inputDatePanel;
    this.inputDatePicker = inputDatePicker;
    this.inputTextField = inputTextField;
    this.inputTextPanel = inputTextPanel;
    this.inputTextSendButton = inputTextSendButton;
    this.inputVoicePanel = inputVoicePanel;
    this.mainScrollView = mainScrollView;
    this.mainScrollableContainer = mainScrollableContainer;
    this.multiselectContinueButtonContainer = multiselectContinueButtonContainer;
    this.pluggableWidgetControl = pluggableWidgetControl;
    this.previousAnswerAvatarSpeakText = previousAnswerAvatarSpeakText;
    this.previousAnswerButton = previousAnswerButton;
    this.previousAnswerButtonContainer = previousAnswerButtonContainer;
    this.previousAnswerContainer = previousAnswerContainer;
    this.progressBar = progressBar;
    this.pulsatorBottom = pulsatorBottom;
    this.pulsatorMiddle = pulsatorMiddle;
    this.recyclerView = recyclerView;
    this.roundedCornersImage = roundedCornersImage;
    this.scrollIndicator = scrollIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Same object bind received, narrowed from View to ConstraintLayout by the covariant return
    // type.
    return rootView;
  }

  @NonNull
  public static ActivityEvvavelBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no LayoutParams from a parent, so the caller must supply
    // them when adding the root to a container.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is used directly in addView.
   */
  @NonNull
  public static ActivityEvvavelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's LayoutParams from it, while attachToRoot
    // false makes inflate return the layout's own root instead of parent, which is the view bind
    // expects.
    View root = inflater.inflate(R.layout.activity_evvavel, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so if bind then throws, the root stays in parent.
      parent.addView(root);
    }
    // Lookups start at the fresh root, so only views inside this layout are searched.
    return bind(root);
  }

  /**
   * Takes a view already inflated from activity_evvavel. It throws NullPointerException naming the
   * first required id not found.
   */
  @NonNull
  public static ActivityEvvavelBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A break jumps past the return to the code after the block, so that code runs only when some
    // lookup came back null.
    missingId: {
      // The order of these lookups decides which id is reported: if both avatar_view and
      // scroll_indicator were absent, the message would name avatar_view, since it is checked
      // first and the search stops there.
      id = R.id.alternative_recycler_view;
      // findViewById searches rootView and all its descendants and returns the first match, so a
      // duplicate id elsewhere in the tree could be picked instead of the intended view.
      TransparentHeaderRecyclerView alternativeRecyclerView = rootView.findViewById(id);
      if (alternativeRecyclerView == null) {
        break missingId;
      }

      id = R.id.avatar_speak_text;
      HtmlTextView avatarSpeakText = rootView.findViewById(id);
      if (avatarSpeakText == null) {
        break missingId;
      }

      id = R.id.avatar_view;
      EvvavelAvatarView avatarView = rootView.findViewById(id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.avatar_view_background;
      ImageView avatarViewBackground = rootView.findViewById(id);
      if (avatarViewBackground == null) {
        break missingId;
      }

      id = R.id.avatar_view_container;
      FrameLayout avatarViewContainer = rootView.findViewById(id);
      if (avatarViewContainer == null) {
        break missingId;
      }

      id = R.id.avatar_view_mask;
      View avatarViewMask = rootView.findViewById(id);
      if (avatarViewMask == null) {
        break missingId;
      }

      // Like avatar_view_mask, any View subclass passes here.
      id = R.id.avatar_view_white_overlay;
      View avatarViewWhiteOverlay = rootView.findViewById(id);
      if (avatarViewWhiteOverlay == null) {
        break missingId;
      }

      id = R.id.conversation_menu;
      ConversationMenu conversationMenu = rootView.findViewById(id);
      if (conversationMenu == null) {
        break missingId;
      }

      id = R.id.conversation_pause_overlay;
      ConstraintLayout conversationPauseOverlay = rootView.findViewById(id);
      if (conversationPauseOverlay == null) {
        break missingId;
      }

      id = R.id.conversation_pause_overlay_button_container;
      FrameLayout conversationPauseOverlayButtonContainer = rootView.findViewById(id);
      if (conversationPauseOverlayButtonContainer == null) {
        break missingId;
      }

      // Finds the root of the included device waiting layout; the nested bind that follows can
      // throw its own NullPointerException, before any of the later ids below are checked.
      id = R.id.device_waiting_layout;
      View deviceWaitingLayout = rootView.findViewById(id);
      if (deviceWaitingLayout == null) {
        break missingId;
      }
      // An included layout: its own views are checked by DeviceWaitingLayoutBinding.bind.
      DeviceWaitingLayoutBinding binding_deviceWaitingLayout = DeviceWaitingLayoutBinding.bind(deviceWaitingLayout);

      id = R.id.input_date_button;
      Button inputDateButton = rootView.findViewById(id);
      if (inputDateButton == null) {
        break missingId;
      }

      id = R.id.input_date_panel;
      LinearLayout inputDatePanel = rootView.findViewById(id);
      if (inputDatePanel == null) {
        break missingId;
      }

      id = R.id.input_date_picker;
      DatePicker inputDatePicker = rootView.findViewById(id);
      if (inputDatePicker == null) {
        break missingId;
      }

      // Typed as EditText, so callers read the typed answer through it without a further cast.
      id = R.id.input_text_field;
      EditText inputTextField = rootView.findViewById(id);
      if (inputTextField == null) {
        break missingId;
      }

      id = R.id.input_text_panel;
      LinearLayout inputTextPanel = rootView.findViewById(id);
      if (inputTextPanel == null) {
        break missingId;
      }

      id = R.id.input_text_send_button;
      ImageButton inputTextSendButton = rootView.findViewById(id);
      if (inputTextSendButton == null) {
        break missingId;
      }

      // A custom control class; a layout that declares a different class for this id fails with
      // ClassCastException on this assignment.
      id = R.id.input_voice_panel;
      VoiceTextInputControl inputVoicePanel = rootView.findViewById(id);
      if (inputVoicePanel == null) {
        break missingId;
      }

      id = R.id.main_scroll_view;
      NestedScrollView mainScrollView = rootView.findViewById(id);
      if (mainScrollView == null) {
        break missingId;
      }

      id = R.id.main_scrollable_container;
      ConstraintLayout mainScrollableContainer = rootView.findViewById(id);
      if (mainScrollableContainer == null) {
        break missingId;
      }

      // Same pattern as device_waiting_layout: the include root is found first, then
      // MultiselectContinueButtonBinding.bind checks the views inside it.
      id = R.id.multiselect_continue_button_container;
      View multiselectContinueButtonContainer = rootView.findViewById(id);
      if (multiselectContinueButtonContainer == null) {
        break missingId;
      }
      // An included layout: its own views are checked by MultiselectContinueButtonBinding.bind.
      MultiselectContinueButtonBinding binding_multiselectContinueButtonContainer = MultiselectContinueButtonBinding.bind(multiselectContinueButtonContainer);

      // Typed to PluggableWidgetControl, so a layout that declares another class for this id fails
      // on this assignment.
      id = R.id.pluggable_widget_control;
      PluggableWidgetControl pluggableWidgetControl = rootView.findViewById(id);
      if (pluggableWidgetControl == null) {
        break missingId;
      }

      id = R.id.previous_answer_avatar_speak_text;
      TextView previousAnswerAvatarSpeakText = rootView.findViewById(id);
      if (previousAnswerAvatarSpeakText == null) {
        break missingId;
      }

      id = R.id.previous_answer_button;
      Button previousAnswerButton = rootView.findViewById(id);
      if (previousAnswerButton == null) {
        break missingId;
      }

      id = R.id.previous_answer_button_container;
      FrameLayout previousAnswerButtonContainer = rootView.findViewById(id);
      if (previousAnswerButtonContainer == null) {
        break missingId;
      }

      id = R.id.previous_answer_container;
      LinearLayout previousAnswerContainer = rootView.findViewById(id);
      if (previousAnswerContainer == null) {
        break missingId;
      }

      // Despite its name this id must resolve to an ImageView or a subclass of it.
      id = R.id.progress_bar;
      ImageView progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.pulsator_bottom;
      PulseView pulsatorBottom = rootView.findViewById(id);
      if (pulsatorBottom == null) {
        break missingId;
      }

      id = R.id.pulsator_middle;
      PulseView pulsatorMiddle = rootView.findViewById(id);
      if (pulsatorMiddle == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      // Third and last include; a failure inside RoundedCornersImageBinding.bind stops the lookup
      // before scroll_indicator is checked.
      id = R.id.rounded_corners_image;
      View roundedCornersImage = rootView.findViewById(id);
      if (roundedCornersImage == null) {
        break missingId;
      }
      // An included layout: its own views are checked by RoundedCornersImageBinding.bind.
      RoundedCornersImageBinding binding_roundedCornersImage = RoundedCornersImageBinding.bind(roundedCornersImage);

      // Checked last, so it is reported only when every earlier id was found.
      id = R.id.scroll_indicator;
      ImageView scrollIndicator = rootView.findViewById(id);
      if (scrollIndicator == null) {
        break missingId;
      }

      // Reached only when all thirty-two lookups succeeded; the three include views are replaced
      // here by their binding objects, and the cast of rootView is the last step that can fail.
      return new ActivityEvvavelBinding((ConstraintLayout) rootView, alternativeRecyclerView,
          avatarSpeakText, avatarView, avatarViewBackground, avatarViewContainer, avatarViewMask,
          avatarViewWhiteOverlay, conversationMenu, conversationPauseOverlay,
          conversationPauseOverlayButtonContainer, binding_deviceWaitingLayout, inputDateButton,
          inputDatePanel, inputDatePicker, inputTextField, inputTextPanel, inputTextSendButton,
          inputVoicePanel, mainScrollView, mainScrollableContainer,
          binding_multiselectContinueButtonContainer, pluggableWidgetControl,
          previousAnswerAvatarSpeakText, previousAnswerButton, previousAnswerButtonContainer,
          previousAnswerContainer, progressBar, pulsatorBottom, pulsatorMiddle, recyclerView,
          binding_roundedCornersImage, scrollIndicator);
    }
    // Here id still holds the value that failed; getResourceName turns it into a readable name of
    // the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown from bind and passed through both inflate overloads unchanged, so a layout missing
    // one of these views fails when the screen is built instead of later when the field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
