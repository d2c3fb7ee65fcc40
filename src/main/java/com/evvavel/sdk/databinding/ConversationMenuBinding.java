/*
 * Binds the views of the conversation menu layout, whose root is a merge tag, so the layout is
 * merged into an existing parent instead of getting a root of its own. inflate merges the layout
 * into the parent and hands that parent to bind. bind looks up each required view by id in a fixed
 * order and either builds the binding or throws, naming the first id it could not find. The fields
 * cover a mute-mode container and a voice-mode container, back and exit items for each mode, mute
 * and unmute items, and a version label. The binding only holds these references.
 */
package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

/**
 * Holds the views of conversation_menu, a <merge> layout added to a ConversationMenu. Each menu
 * item holds an ImageView tagged "button_icon".
 */
public final class ConversationMenuBinding implements ViewBinding {
  /**
   * This is the parent given to bind, not a view from the layout. It is typed View because bind
   * accepts any View.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout menuContainerMuteMode;

  @NonNull
  public final LinearLayout menuContainerVoiceMode;

  @NonNull
  public final FrameLayout menuItemBackMuteMode;

  @NonNull
  public final FrameLayout menuItemBackVoiceMode;

  @NonNull
  public final FrameLayout menuItemExitMuteMode;

  @NonNull
  public final FrameLayout menuItemExitVoiceMode;

  @NonNull
  public final FrameLayout menuItemMute;

  @NonNull
  public final FrameLayout menuItemUnmute;

  @NonNull
  public final TextView versionTextView;

  private ConversationMenuBinding(@NonNull View rootView,
      @NonNull LinearLayout menuContainerMuteMode, @NonNull LinearLayout menuContainerVoiceMode,
      @NonNull FrameLayout menuItemBackMuteMode, @NonNull FrameLayout menuItemBackVoiceMode,
      @NonNull FrameLayout menuItemExitMuteMode, @NonNull FrameLayout menuItemExitVoiceMode,
      @NonNull FrameLayout menuItemMute, @NonNull FrameLayout menuItemUnmute,
      @NonNull TextView versionTextView) {
    this.rootView = rootView;
    this.menuContainerMuteMode = menuContainerMuteMode;
    this.menuContainerVoiceMode = menuContainerVoiceMode;
    this.menuItemBackMuteMode = menuItemBackMuteMode;
    this.menuItemBackVoiceMode = menuItemBackVoiceMode;
    this.menuItemExitMuteMode = menuItemExitMuteMode;
    this.menuItemExitVoiceMode = menuItemExitVoiceMode;
    this.menuItemMute = menuItemMute;
    this.menuItemUnmute = menuItemUnmute;
    this.versionTextView = versionTextView;
  }

  /**
   * Callers get the host parent back, so it can hold views beyond the menu's own.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * The layout's root is a <merge>, so its views are added straight to parent, which then
   * serves as the root of this binding.
   */
  @NonNull
  public static ConversationMenuBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The NonNull annotation is not enforced at runtime, so a null parent is reported here by name
    // before inflate can use it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This two-argument form attaches to parent whenever parent is non-null, which a merge root
    // requires. Its return value is not kept because bind searches the parent itself.
    inflater.inflate(R.layout.conversation_menu, parent);
    return bind(parent);
  }

  /**
   * Takes the parent that conversation_menu was merged into. It throws NullPointerException naming
   * the first required id not found.
   */
  @NonNull
  public static ConversationMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // If any lookup returns null, control jumps past this block while id still holds the failing
    // id. Only reaching the end returns a binding. For example, if menu_item_mute is absent,
    // earlier views are dropped and the message names menu_item_mute.
    missingId: {
      id = R.id.menu_container_mute_mode;
      LinearLayout menuContainerMuteMode = rootView.findViewById(id);
      if (menuContainerMuteMode == null) {
        break missingId;
      }

      id = R.id.menu_container_voice_mode;
      LinearLayout menuContainerVoiceMode = rootView.findViewById(id);
      if (menuContainerVoiceMode == null) {
        break missingId;
      }

      id = R.id.menu_item_back_mute_mode;
      FrameLayout menuItemBackMuteMode = rootView.findViewById(id);
      if (menuItemBackMuteMode == null) {
        break missingId;
      }

      id = R.id.menu_item_back_voice_mode;
      FrameLayout menuItemBackVoiceMode = rootView.findViewById(id);
      if (menuItemBackVoiceMode == null) {
        break missingId;
      }

      id = R.id.menu_item_exit_mute_mode;
      FrameLayout menuItemExitMuteMode = rootView.findViewById(id);
      if (menuItemExitMuteMode == null) {
        break missingId;
      }

      id = R.id.menu_item_exit_voice_mode;
      FrameLayout menuItemExitVoiceMode = rootView.findViewById(id);
      if (menuItemExitVoiceMode == null) {
        break missingId;
      }

      id = R.id.menu_item_mute;
      FrameLayout menuItemMute = rootView.findViewById(id);
      if (menuItemMute == null) {
        break missingId;
      }

      id = R.id.menu_item_unmute;
      FrameLayout menuItemUnmute = rootView.findViewById(id);
      if (menuItemUnmute == null) {
        break missingId;
      }

      id = R.id.version_text_view;
      TextView versionTextView = rootView.findViewById(id);
      if (versionTextView == null) {
        break missingId;
      }

      // Every lookup succeeded at this point, so each field passed to the constructor is non-null,
      // as its annotation states.
      return new ConversationMenuBinding(rootView, menuContainerMuteMode, menuContainerVoiceMode,
          menuItemBackMuteMode, menuItemBackVoiceMode, menuItemExitMuteMode, menuItemExitVoiceMode,
          menuItemMute, menuItemUnmute, versionTextView);
    }
    // The name comes back in package:type/entry form. This works because id always comes from R.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
