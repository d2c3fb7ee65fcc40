/*
 * Looks up each view of the service-finder activity layout by ID and keeps it in a final field, so
 * callers reach every view without repeated searches. inflate builds the view tree from
 * R.layout.activity_asknhs_service_finder and passes its root to bind. bind resolves the IDs in a
 * fixed order and calls the private constructor only once every lookup has returned a view. The
 * first lookup that returns null stops binding with a NullPointerException naming that resource.
 * The root must be a ConstraintLayout, and it is stored both as the getRoot result and as
 * serviceFinder; no field changes after construction.
 */
package com.evvavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evvavel.R;
import com.evvavel.sdk.databinding.CircularProgressFullscreenBinding;
import com.evvavel.sdk.ui.EvvavelToolbar;

public final class ActivityAsknhsServiceFinderBinding implements ViewBinding {
  /**
   * The layout root that getRoot returns. bind passes this same object as serviceFinder too, so
   * both fields always refer to one view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * ConstraintLayout Guideline helpers. They are resolved and null-checked like every other view,
   * so the layout must contain both IDs for binding to succeed.
   */
  @NonNull
  public final Guideline guidelineBottom;

  @NonNull
  public final Guideline guidelineHalfScreen;

  @NonNull
  public final FrameLayout postcodeInputPane;

  @NonNull
  public final TextInputEditText postcodeText;

  @NonNull
  public final TextInputLayout postcodeTextLayout;

  /**
   * Holds a nested binding, not a View. bind finds the view with ID progress_bar and wraps it
   * through CircularProgressFullscreenBinding.bind, so callers reach that included view through
   * the nested object rather than as a raw view.
   */
  @NonNull
  public final CircularProgressFullscreenBinding progressBar;

  @NonNull
  public final RecyclerView providerTypesRecyclerView;

  @NonNull
  public final ConstraintLayout searchViewPane;

  @NonNull
  public final EvvavelToolbar evvavelToolbar;

  @NonNull
  public final ImageView serviceDetailsCloseIcon;

  @NonNull
  public final TextView serviceDetailsDirections;

  @NonNull
  public final LinearLayout serviceDetailsDirectionsButton;

  @NonNull
  public final TextView serviceDetailsDirectionsLabel;

  @NonNull
  public final TextView serviceDetailsDistance;

  @NonNull
  public final LinearLayout serviceDetailsHeader;

  @NonNull
  public final TextView serviceDetailsHeaderTitle;

  @NonNull
  public final TextView serviceDetailsHours;

  @NonNull
  public final LinearLayout serviceDetailsHoursButton;

  @NonNull
  public final TextView serviceDetailsHoursLabel;

  @NonNull
  public final TextView serviceDetailsOpen;

  @NonNull
  public final ConstraintLayout serviceDetailsPane;

  @NonNull
  public final ScrollView serviceDetailsScrollView;

  @NonNull
  public final TextView serviceDetailsTelephone;

  @NonNull
  public final LinearLayout serviceDetailsTelephoneButton;

  @NonNull
  public final TextView serviceDetailsTelephoneLabel;

  @NonNull
  public final TextView serviceDetailsTitle;

  @NonNull
  public final TextView serviceDetailsWebsite;

  @NonNull
  public final LinearLayout serviceDetailsWebsiteButton;

  @NonNull
  public final TextView serviceDetailsWebsiteLabel;

  /**
   * Not looked up by ID. bind stores the cast root here, so this field is the same object that
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout serviceFinder;

  @NonNull
  public final LinearLayout serviceListHeader;

  @NonNull
  public final ConstraintLayout serviceListPane;

  @NonNull
  public final RecyclerView serviceListRecyclerView;

  @NonNull
  public final ImageView serviceTypeCloseIcon;

  @NonNull
  public final ImageView serviceTypeIcon;

  @NonNull
  public final TextView serviceTypeTitle;

  /**
   * Private, so instances come only from bind, which null-checks every argument except the root
   * before calling. The constructor only stores references and makes no checks of its own.
   */
  private ActivityAsknhsServiceFinderBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guidelineBottom, @NonNull Guideline guidelineHalfScreen,
      @NonNull FrameLayout postcodeInputPane, @NonNull TextInputEditText postcodeText,
      @NonNull TextInputLayout postcodeTextLayout, @NonNull CircularProgressFullscreenBinding progressBar,
      @NonNull RecyclerView providerTypesRecyclerView, @NonNull ConstraintLayout searchViewPane,
      @NonNull EvvavelToolbar evvavelToolbar, @NonNull ImageView serviceDetailsCloseIcon,
      @NonNull TextView serviceDetailsDirections, @NonNull LinearLayout serviceDetailsDirectionsButton,
      @NonNull TextView serviceDetailsDirectionsLabel, @NonNull TextView serviceDetailsDistance,
      @NonNull LinearLayout serviceDetailsHeader, @NonNull TextView serviceDetailsHeaderTitle,
      @NonNull TextView serviceDetailsHours, @NonNull LinearLayout serviceDetailsHoursButton,
      @NonNull TextView serviceDetailsHoursLabel, @NonNull TextView serviceDetailsOpen,
      @NonNull ConstraintLayout serviceDetailsPane, @NonNull ScrollView serviceDetailsScrollView,
      @NonNull TextView serviceDetailsTelephone, @NonNull LinearLayout serviceDetailsTelephoneButton,
      @NonNull TextView serviceDetailsTelephoneLabel, @NonNull TextView serviceDetailsTitle,
      @NonNull TextView serviceDetailsWebsite, @NonNull LinearLayout serviceDetailsWebsiteButton,
      @NonNull TextView serviceDetailsWebsiteLabel, @NonNull ConstraintLayout serviceFinder,
      @NonNull LinearLayout serviceListHeader, @NonNull ConstraintLayout serviceListPane,
      @NonNull RecyclerView serviceListRecyclerView, @NonNull ImageView serviceTypeCloseIcon,
      @NonNull ImageView serviceTypeIcon, @NonNull TextView serviceTypeTitle) {
    this.rootView = rootView;
    this.guidelineBottom = guidelineBottom;
    this.guidelineHalfScreen = guidelineHalfScreen;
    this.postcodeInputPane = postcodeInputPane;
    this.postcodeText = postcodeText;
    this.postcodeTextLayout = postcodeTextLayout;
    this.progressBar = progressBar;
    this.providerTypesRecyclerView = providerTypesRecyclerView;
    this.searchViewPane = searchViewPane;
    this.evvavelToolbar = evvavelToolbar;
    this.serviceDetailsCloseIcon = serviceDetailsCloseIcon;
    this.serviceDetailsDirections = serviceDetailsDirections;
    this.serviceDetailsDirectionsButton = serviceDetailsDirectionsButton;
    this.serviceDetailsDirectionsLabel = serviceDetailsDirectionsLabel;
    this.serviceDetailsDistance = serviceDetailsDistance;
    this.serviceDetailsHeader = serviceDetailsHeader;
    this.serviceDetailsHeaderTitle = serviceDetailsHeaderTitle;
    this.serviceDetailsHours = serviceDetailsHours;
    this.serviceDetailsHoursButton = serviceDetailsHoursButton;
    this.serviceDetailsHoursLabel = serviceDetailsHoursLabel;
    this.serviceDetailsOpen = serviceDetailsOpen;
    this.serviceDetailsPane = serviceDetailsPane;
    this.serviceDetailsScrollView = serviceDetailsScrollView;
    this.serviceDetailsTelephone = serviceDetailsTelephone;
    this.serviceDetailsTelephoneButton = serviceDetailsTelephoneButton;
    this.serviceDetailsTelephoneLabel = serviceDetailsTelephoneLabel;
    this.serviceDetailsTitle = serviceDetailsTitle;
    this.serviceDetailsWebsite = serviceDetailsWebsite;
    this.serviceDetailsWebsiteButton = serviceDetailsWebsiteButton;
    this.serviceDetailsWebsiteLabel = serviceDetailsWebsiteLabel;
    this.serviceFinder = serviceFinder;
    this.serviceListHeader = serviceListHeader;
    this.serviceListPane = serviceListPane;
    this.serviceListRecyclerView = serviceListRecyclerView;
    this.serviceTypeCloseIcon = serviceTypeCloseIcon;
    this.serviceTypeIcon = serviceTypeIcon;
    this.serviceTypeTitle = serviceTypeTitle;
  }

  /**
   * Returns the ConstraintLayout that bind received. The return type is narrower than View, which
   * the ViewBinding contract allows.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAsknhsServiceFinderBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent. The layout is inflated without parent-derived layout params and is
    // left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAsknhsServiceFinderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater returns the parent instead of
    // the inflated layout's own root, and bind would then search and cast the wrong view. Passing
    // parent still lets the inflater build layout params that suit the parent's type.
    View root = inflater.inflate(R.layout.activity_asknhs_service_finder, parent, false);
    // Attaching is done here by hand instead. When attachToParent is true, parent must be
    // non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Every path out of inflate goes through bind, so a view missing from the layout surfaces as
    // the NullPointerException that bind throws.
    return bind(root);
  }

  /**
   * Accepts any already-inflated view. rootView must be a ConstraintLayout, or the cast for
   * serviceFinder throws ClassCastException. findViewById searches rootView and all of its
   * descendants.
   */
  @NonNull
  public static ActivityAsknhsServiceFinderBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that the first missing view can be reported.
    int id;
    // The labeled block lets any failed lookup jump past the return to the error code that follows
    // the block. Because the block ends in a return, control leaves it only through a break.
    // Example: if service_details_hours is absent, id holds R.id.service_details_hours when the
    // break fires, so the message names that resource even if later views are also missing.
    missingId: {
      id = R.id.guideline_bottom;
      Guideline guidelineBottom = rootView.findViewById(id);
      if (guidelineBottom == null) {
        break missingId;
      }

      id = R.id.guideline_half_screen;
      Guideline guidelineHalfScreen = rootView.findViewById(id);
      if (guidelineHalfScreen == null) {
        break missingId;
      }

      id = R.id.postcode_input_pane;
      FrameLayout postcodeInputPane = rootView.findViewById(id);
      if (postcodeInputPane == null) {
        break missingId;
      }

      id = R.id.postcode_text;
      TextInputEditText postcodeText = rootView.findViewById(id);
      if (postcodeText == null) {
        break missingId;
      }

      id = R.id.postcode_text_layout;
      TextInputLayout postcodeTextLayout = rootView.findViewById(id);
      if (postcodeTextLayout == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      // Fetched as a plain View, because only the nested binding needs its concrete type.
      View progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      // The view is wrapped at once, so the constructor receives the nested binding. Any exception
      // from this call propagates out of bind unchanged, before the IDs after it are checked.
      CircularProgressFullscreenBinding binding_progressBar = CircularProgressFullscreenBinding.bind(progressBar);

      id = R.id.provider_types_recycler_view;
      RecyclerView providerTypesRecyclerView = rootView.findViewById(id);
      if (providerTypesRecyclerView == null) {
        break missingId;
      }

      id = R.id.search_view_pane;
      ConstraintLayout searchViewPane = rootView.findViewById(id);
      if (searchViewPane == null) {
        break missingId;
      }

      id = R.id.evvavel_toolbar;
      EvvavelToolbar evvavelToolbar = rootView.findViewById(id);
      if (evvavelToolbar == null) {
        break missingId;
      }

      id = R.id.service_details_close_icon;
      ImageView serviceDetailsCloseIcon = rootView.findViewById(id);
      if (serviceDetailsCloseIcon == null) {
        break missingId;
      }

      id = R.id.service_details_directions;
      TextView serviceDetailsDirections = rootView.findViewById(id);
      if (serviceDetailsDirections == null) {
        break missingId;
      }

      id = R.id.service_details_directions_button;
      LinearLayout serviceDetailsDirectionsButton = rootView.findViewById(id);
      if (serviceDetailsDirectionsButton == null) {
        break missingId;
      }

      id = R.id.service_details_directions_label;
      TextView serviceDetailsDirectionsLabel = rootView.findViewById(id);
      if (serviceDetailsDirectionsLabel == null) {
        break missingId;
      }

      id = R.id.service_details_distance;
      TextView serviceDetailsDistance = rootView.findViewById(id);
      if (serviceDetailsDistance == null) {
        break missingId;
      }

      id = R.id.service_details_header;
      LinearLayout serviceDetailsHeader = rootView.findViewById(id);
      if (serviceDetailsHeader == null) {
        break missingId;
      }

      id = R.id.service_details_header_title;
      TextView serviceDetailsHeaderTitle = rootView.findViewById(id);
      if (serviceDetailsHeaderTitle == null) {
        break missingId;
      }

      id = R.id.service_details_hours;
      TextView serviceDetailsHours = rootView.findViewById(id);
      if (serviceDetailsHours == null) {
        break missingId;
      }

      id = R.id.service_details_hours_button;
      LinearLayout serviceDetailsHoursButton = rootView.findViewById(id);
      if (serviceDetailsHoursButton == null) {
        break missingId;
      }

      id = R.id.service_details_hours_label;
      TextView serviceDetailsHoursLabel = rootView.findViewById(id);
      if (serviceDetailsHoursLabel == null) {
        break missingId;
      }

      id = R.id.service_details_open;
      TextView serviceDetailsOpen = rootView.findViewById(id);
      if (serviceDetailsOpen == null) {
        break missingId;
      }

      id = R.id.service_details_pane;
      ConstraintLayout serviceDetailsPane = rootView.findViewById(id);
      if (serviceDetailsPane == null) {
        break missingId;
      }

      id = R.id.service_details_scroll_view;
      ScrollView serviceDetailsScrollView = rootView.findViewById(id);
      if (serviceDetailsScrollView == null) {
        break missingId;
      }

      id = R.id.service_details_telephone;
      TextView serviceDetailsTelephone = rootView.findViewById(id);
      if (serviceDetailsTelephone == null) {
        break missingId;
      }

      id = R.id.service_details_telephone_button;
      LinearLayout serviceDetailsTelephoneButton = rootView.findViewById(id);
      if (serviceDetailsTelephoneButton == null) {
        break missingId;
      }

      id = R.id.service_details_telephone_label;
      TextView serviceDetailsTelephoneLabel = rootView.findViewById(id);
      if (serviceDetailsTelephoneLabel == null) {
        break missingId;
      }

      id = R.id.service_details_title;
      TextView serviceDetailsTitle = rootView.findViewById(id);
      if (serviceDetailsTitle == null) {
        break missingId;
      }

      id = R.id.service_details_website;
      TextView serviceDetailsWebsite = rootView.findViewById(id);
      if (serviceDetailsWebsite == null) {
        break missingId;
      }

      id = R.id.service_details_website_button;
      LinearLayout serviceDetailsWebsiteButton = rootView.findViewById(id);
      if (serviceDetailsWebsiteButton == null) {
        break missingId;
      }

      id = R.id.service_details_website_label;
      TextView serviceDetailsWebsiteLabel = rootView.findViewById(id);
      if (serviceDetailsWebsiteLabel == null) {
        break missingId;
      }

      // The root is taken by cast rather than by ID, so it needs no null check. If rootView is not
      // a ConstraintLayout, this line throws ClassCastException instead of the missing-view error.
      ConstraintLayout serviceFinder = (ConstraintLayout) rootView;

      id = R.id.service_list_header;
      LinearLayout serviceListHeader = rootView.findViewById(id);
      if (serviceListHeader == null) {
        break missingId;
      }

      id = R.id.service_list_pane;
      ConstraintLayout serviceListPane = rootView.findViewById(id);
      if (serviceListPane == null) {
        break missingId;
      }

      id = R.id.service_list_recycler_view;
      RecyclerView serviceListRecyclerView = rootView.findViewById(id);
      if (serviceListRecyclerView == null) {
        break missingId;
      }

      id = R.id.service_type_close_icon;
      ImageView serviceTypeCloseIcon = rootView.findViewById(id);
      if (serviceTypeCloseIcon == null) {
        break missingId;
      }

      id = R.id.service_type_icon;
      ImageView serviceTypeIcon = rootView.findViewById(id);
      if (serviceTypeIcon == null) {
        break missingId;
      }

      id = R.id.service_type_title;
      TextView serviceTypeTitle = rootView.findViewById(id);
      if (serviceTypeTitle == null) {
        break missingId;
      }

      // Reached only when every ID lookup has succeeded. Arguments must follow the constructor's
      // parameter order exactly. Many share a type, such as the TextViews and LinearLayouts, so
      // swapping two of them would still compile but would bind the wrong views.
      return new ActivityAsknhsServiceFinderBinding((ConstraintLayout) rootView, guidelineBottom,
          guidelineHalfScreen, postcodeInputPane, postcodeText, postcodeTextLayout,
          binding_progressBar, providerTypesRecyclerView, searchViewPane, evvavelToolbar,
          serviceDetailsCloseIcon, serviceDetailsDirections, serviceDetailsDirectionsButton,
          serviceDetailsDirectionsLabel, serviceDetailsDistance, serviceDetailsHeader,
          serviceDetailsHeaderTitle, serviceDetailsHours, serviceDetailsHoursButton,
          serviceDetailsHoursLabel, serviceDetailsOpen, serviceDetailsPane, serviceDetailsScrollView,
          serviceDetailsTelephone, serviceDetailsTelephoneButton, serviceDetailsTelephoneLabel,
          serviceDetailsTitle, serviceDetailsWebsite, serviceDetailsWebsiteButton,
          serviceDetailsWebsiteLabel, serviceFinder, serviceListHeader, serviceListPane,
          serviceListRecyclerView, serviceTypeCloseIcon, serviceTypeIcon, serviceTypeTitle);
    }
    // Reached only through a break, so id holds the first ID whose lookup returned null.
    // getResourceName turns it into the full package:type/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned on this path. Construction happens only inside the block, so a partly
    // resolved binding never escapes.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
