package com.evvavel.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.sdk.R;

/**
 * Holds the views of device_waiting_layout, shown while the conversation waits for a device:
 * a progress picture and a cancel button.
 */
public final class DeviceWaitingLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView waitingImage;

  private DeviceWaitingLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button cancelButton,
      @NonNull ImageView waitingImage) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.waitingImage = waitingImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceWaitingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is used directly in addView.
   */
  @NonNull
  public static DeviceWaitingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.device_waiting_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a view already inflated from device_waiting_layout. It throws NullPointerException
   * naming the first required id not found.
   */
  @NonNull
  public static DeviceWaitingLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.waiting_image;
      ImageView waitingImage = rootView.findViewById(id);
      if (waitingImage == null) {
        break missingId;
      }

      return new DeviceWaitingLayoutBinding((LinearLayout) rootView, cancelButton, waitingImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
