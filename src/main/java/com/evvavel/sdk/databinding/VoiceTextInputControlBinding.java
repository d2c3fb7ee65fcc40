/*
 * Wraps the voice_text_input_control layout so callers reach its four controls as typed fields
 * instead of looking them up one by one. Either inflate overload inflates the layout and hands the
 * root to bind, which looks up each required view once and builds the binding only if all four are
 * found. The binding keeps the root LinearLayout and the four views and never changes them.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

/**
 * Holds the views of voice_text_input_control: the text field with its send button and the
 * buttons that switch between microphone and keyboard input.
 */
public final class VoiceTextInputControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonSend;

  @NonNull
  public final ImageButton buttonSwitchToKeyboard;

  @NonNull
  public final ImageButton buttonSwitchToMicrophone;

  @NonNull
  public final EditText voiceTextInput;

  /**
   * Private, so only bind creates a binding, and only after every lookup has found its view.
   */
  private VoiceTextInputControlBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonSend, @NonNull ImageButton buttonSwitchToKeyboard,
      @NonNull ImageButton buttonSwitchToMicrophone, @NonNull EditText voiceTextInput) {
    this.rootView = rootView;
    this.buttonSend = buttonSend;
    this.buttonSwitchToKeyboard = buttonSwitchToKeyboard;
    this.buttonSwitchToMicrophone = buttonSwitchToMicrophone;
    this.voiceTextInput = voiceTextInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoiceTextInputControlBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceTextInputControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes the inflater return the layout's own root instead
    // of the parent. The parent, when given, still supplies the root's layout parameters. A true
    // attachToParent needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.voice_text_input_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a view already inflated from voice_text_input_control. It throws NullPointerException
   * naming the first required id not found.
   */
  @NonNull
  public static VoiceTextInputControlBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup leaves the block at once, with id still holding the id that was not found.
    missingId: {
      id = R.id.button_send;
      ImageButton buttonSend = rootView.findViewById(id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.button_switch_to_keyboard;
      ImageButton buttonSwitchToKeyboard = rootView.findViewById(id);
      if (buttonSwitchToKeyboard == null) {
        break missingId;
      }

      id = R.id.button_switch_to_microphone;
      ImageButton buttonSwitchToMicrophone = rootView.findViewById(id);
      if (buttonSwitchToMicrophone == null) {
        break missingId;
      }

      id = R.id.voice_text_input;
      EditText voiceTextInput = rootView.findViewById(id);
      if (voiceTextInput == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new VoiceTextInputControlBinding((LinearLayout) rootView, buttonSend,
          buttonSwitchToKeyboard, buttonSwitchToMicrophone, voiceTextInput);
    }
    // The name takes the form package:id/entry, e.g. ending in id/button_send when the first
    // lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
