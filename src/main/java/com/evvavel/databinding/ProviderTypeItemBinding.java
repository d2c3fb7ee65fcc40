/*
 * Binds a row layout with a logo image, a type name text and a chevron image to typed fields. Both
 * inflate methods end in bind, which checks the three IDs in order. bind builds the binding only
 * when all three are present; otherwise it throws, naming the first missing one.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evvavel.R;

public final class ProviderTypeItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView chevron;

  @NonNull
  public final ImageView typeLogo;

  @NonNull
  public final TextView typeName;

  private ProviderTypeItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView chevron,
      @NonNull ImageView typeLogo, @NonNull TextView typeName) {
    this.rootView = rootView;
    this.chevron = chevron;
    this.typeLogo = typeLogo;
    this.typeName = typeName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProviderTypeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProviderTypeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent only supplies layout params. The optional addView
    // below attaches the root and needs a non-null parent.
    View root = inflater.inflate(R.layout.provider_type_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProviderTypeItemBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the exception below can name the missing view.
    int id;
    // Each failed check breaks to the lines after this block. If type_logo is missing, chevron has
    // passed and id still holds type_logo when the exception is built.
    missingId: {
      id = R.id.chevron;
      ImageView chevron = rootView.findViewById(id);
      if (chevron == null) {
        break missingId;
      }

      id = R.id.type_logo;
      ImageView typeLogo = rootView.findViewById(id);
      if (typeLogo == null) {
        break missingId;
      }

      id = R.id.type_name;
      TextView typeName = rootView.findViewById(id);
      if (typeName == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; any other root class throws
      // ClassCastException here, not the missing-view exception.
      return new ProviderTypeItemBinding((RelativeLayout) rootView, chevron, typeLogo, typeName);
    }
    // Converts the failed numeric ID to its package:type/entry resource name so the message names
    // the XML ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
