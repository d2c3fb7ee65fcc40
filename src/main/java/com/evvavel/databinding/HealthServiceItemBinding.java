/*
 * Binds a row layout holding a name text, an address text and a chevron image to typed fields.
 * Either inflate method ends in bind, which checks the three IDs in order. bind then either builds
 * the binding or throws, naming the first ID it could not find.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;

public final class HealthServiceItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView chevron;

  @NonNull
  public final TextView healthServiceAddress;

  @NonNull
  public final TextView healthServiceName;

  private HealthServiceItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView chevron,
      @NonNull TextView healthServiceAddress, @NonNull TextView healthServiceName) {
    this.rootView = rootView;
    this.chevron = chevron;
    this.healthServiceAddress = healthServiceAddress;
    this.healthServiceName = healthServiceName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HealthServiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HealthServiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout params here. The root is added to parent only by the
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.health_service_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HealthServiceItemBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the exception below can name the missing view.
    int id;
    // A failed check breaks to the lines after this block with id still set. For example, a
    // missing health_service_address, after chevron passed, leaves id at health_service_address.
    missingId: {
      id = R.id.chevron;
      ImageView chevron = rootView.findViewById(id);
      if (chevron == null) {
        break missingId;
      }

      id = R.id.health_service_address;
      TextView healthServiceAddress = rootView.findViewById(id);
      if (healthServiceAddress == null) {
        break missingId;
      }

      id = R.id.health_service_name;
      TextView healthServiceName = rootView.findViewById(id);
      if (healthServiceName == null) {
        break missingId;
      }

      // The root is cast, not checked, so the layout root must be a ConstraintLayout or this
      // throws ClassCastException after all three lookups pass.
      return new HealthServiceItemBinding((ConstraintLayout) rootView, chevron,
          healthServiceAddress, healthServiceName);
    }
    // getResourceName gives the package:type/entry name of the failed ID, which goes into the
    // message of the unchecked exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
