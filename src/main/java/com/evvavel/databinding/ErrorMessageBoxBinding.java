package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;

/**
 * Holds the views of error_message_box, the error line that the login screen shows above its
 * button. Its root must be a LinearLayout, or the cast in bind throws.
 */
public final class ErrorMessageBoxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorMessageText;

  private ErrorMessageBoxBinding(@NonNull LinearLayout rootView,
      @NonNull TextView errorMessageText) {
    this.rootView = rootView;
    this.errorMessageText = errorMessageText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorMessageBoxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is used directly in addView.
   */
  @NonNull
  public static ErrorMessageBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.error_message_box, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a view already inflated from error_message_box. It throws NullPointerException naming
   * the first required id not found.
   */
  @NonNull
  public static ErrorMessageBoxBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.error_message_text;
      TextView errorMessageText = rootView.findViewById(id);
      if (errorMessageText == null) {
        break missingId;
      }

      return new ErrorMessageBoxBinding((LinearLayout) rootView, errorMessageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
