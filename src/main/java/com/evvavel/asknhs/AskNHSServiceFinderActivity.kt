/*
 * Lets the user pick a provider type for a checked postcode, fetches matching services through the
 * view model, and moves between three panes: types, a sorted list and one service's details.
 * Control runs from a type click, through postcode validation, to viewModel.getDOSList. Its
 * onDOSListSuccess result builds the list pane, and a list click opens details from
 * healthServiceItems. searchedPostcode and selectedProviderType keep the last accepted click, so
 * the list header and the connection dialog's Retry reuse them. When a location permission is
 * already held, the postcode field may first be filled from the newest last-known fix.
 */
package com.evvavel.asknhs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.R
import com.evvavel.asknhs.servicefinder.HealthServiceAdapter
import com.evvavel.asknhs.servicefinder.HealthServiceItem
import com.evvavel.asknhs.servicefinder.ProviderTypeAdapter
import com.evvavel.asknhs.servicefinder.ProviderTypeItem
import com.evvavel.asknhs.utils.LocationUtils
import com.evvavel.asknhs.viewmodel.AskNHSServiceFinderViewModel
import com.evvavel.databinding.ActivityAsknhsServiceFinderBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.model.servicefinder.HealthService
import com.evvavel.sdk.model.servicefinder.OpeningTime
import com.evvavel.sdk.model.servicefinder.OpeningTimesDaySession
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Finds a health service near a postcode. Three panes replace each other: the provider types
 * (under the postcode field), the services of the chosen type nearest first, and one service's
 * details. The result is always RESULT_OK; the conversation goes on with
 * __dos_locator_with_map_result whatever it is.
 */
class AskNHSServiceFinderActivity : EvvavelBaseActivity() {
    /**
     * Set in onCreate before any listener or observer is attached, so every callback can use it.
     */
    private lateinit var binding: ActivityAsknhsServiceFinderBinding
    private lateinit var viewModel: AskNHSServiceFinderViewModel

    /**
     * Positions reported by ProviderTypeAdapter index straight into this list, so its order is the
     * order shown.
     */
    private lateinit var providerTypes: List<ProviderTypeItem>
    /**
     * Assigned only in onProviderTypeClick, after the postcode passes, and before the search that
     * click starts.
     */
    private lateinit var selectedProviderType: ProviderTypeItem
    /**
     * The trimmed postcode of the last accepted click, not the live field text, so a Retry repeats
     * that same search even after later edits.
     */
    private var searchedPostcode = ""
    /**
     * Holds the list as sorted and shown; list positions index into it, so showServiceList
     * replaces it together with the adapter.
     */
    private var healthServiceItems: List<HealthServiceItem> = emptyList()

    companion object {
        // The caller gets RESULT_OK back under requestCode, because onCreate sets it before
        // anything else.
        fun startForResult(context: EvvavelBaseActivity, requestCode: Int) {
            val intent = Intent(context, AskNHSServiceFinderActivity::class.java)
            context.startActivityAnimatedForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAsknhsServiceFinderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Every way out of this screen (toolbar or Back) hands the same result to the caller.
        setResult(RESULT_OK)

        binding.evvavelToolbar.title = Localization.getString("SERVICE_FINDER_TITLE")
        binding.postcodeTextLayout.hint = Localization.getString("ENTER_POSTCODE")
        binding.postcodeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An edit clears the error of the last rejected postcode.
                binding.postcodeTextLayout.error = null
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // The keys are the service type names that the dos call's type parameter takes.
        providerTypes = listOf(
            ProviderTypeItem(Localization.getString("SERVICETYPENAMEGP"), "GP Practice", R.drawable.ic_service_type_gp),
            ProviderTypeItem(Localization.getString("SERVICETYPENAMEPHARMACY"), "Pharmacy", R.drawable.ic_service_type_pharmacy),
            ProviderTypeItem(Localization.getString("SERVICETYPENAMEDENTIST"), "Dental Practice", R.drawable.ic_service_type_dentist),
            ProviderTypeItem(Localization.getString("SERVICETYPENAMEUCC"), "Urgent Care", R.drawable.ic_service_type_urgent_care),
            ProviderTypeItem(Localization.getString("SERVICETYPENAMEAE"), "Emergency Department", R.drawable.ic_service_type_ae),
            ProviderTypeItem(Localization.getString("SERVICETYPENAMEOPTICIAN"), "Optician", R.drawable.ic_service_type_optician)
        )
        binding.providerTypesRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.providerTypesRecyclerView.adapter = ProviderTypeAdapter(
            providerTypes,
            ProviderTypeAdapter.ProviderTypeClickListener { position -> onProviderTypeClick(position) }
        )
        // Only the layout manager is set here; showServiceList creates a new adapter for each
        // result.
        binding.serviceListRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        binding.serviceDetailsHoursLabel.text = Localization.getString("SERVICE_FINDER_HOURS")
        binding.serviceDetailsTelephoneLabel.text = Localization.getString("SERVICE_FINDER_TELEPHONE")
        binding.serviceDetailsWebsiteLabel.text = Localization.getString("SERVICE_FINDER_WEBSITE")
        binding.serviceDetailsDirectionsLabel.text = Localization.getString("SERVICE_FINDER_DIRECTIONS")

        // Each close icon goes back one pane.
        binding.serviceTypeCloseIcon.setOnClickListener { showPane(binding.searchViewPane) }
        binding.serviceDetailsCloseIcon.setOnClickListener { showPane(binding.serviceListPane) }

        // ViewModelProvider(this) scopes the view model to this activity, and the three observers
        // below are tied to its lifecycle.
        viewModel = ViewModelProvider(this).get(AskNHSServiceFinderViewModel::class.java)
        viewModel.progressBarVisible.observe(this) { visible ->
            binding.progressBar.root.visibility = if (visible) View.VISIBLE else View.GONE
        }
        viewModel.onNetworkError.observe(this) {
            showConnectionDialog()
        }
        viewModel.onDOSListSuccess.observe(this) { services ->
            showServiceList(services)
        }

        // Starts on the types pane; showPane also shows the postcode input along with it.
        showPane(binding.searchViewPane)
        // The fill runs asynchronously, so the user may already be typing when it finishes.
        fillPostcodeFromLastKnownLocation()
        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's back closes the whole finder, whichever pane is shown.
        if (item.itemId == android.R.id.home) {
            finishActivityAnimated()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows one of the three panes; the postcode field belongs to the provider types pane.
     */
    private fun showPane(pane: View) {
        // Panes are compared by reference; a view that is not one of the three hides all of them.
        for (p in listOf(binding.searchViewPane, binding.serviceListPane, binding.serviceDetailsPane)) {
            p.visibility = if (p == pane) View.VISIBLE else View.GONE
        }
        // The postcode input has no state of its own and simply copies the types pane's
        // visibility.
        binding.postcodeInputPane.visibility = binding.searchViewPane.visibility
    }

    /**
     * Only with a location permission already granted: the field starts with the postcode of the
     * device's last known position. Positions outside the UK fall back to the ones LocationUtils
     * gives. A postcode typed in the meantime is kept.
     */
    private fun fillPostcodeFromLastKnownLocation() {
        // Either permission is enough; the method returns early only when both are denied.
        val fine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        var lastLocation: Location? = null
        // Only enabled providers are asked, and the fix with the largest time wins. For example, a
        // GPS fix at 10:00 and a network fix at 10:05 give the network fix.
        for (provider in locationManager.getProviders(true)) {
            val location = locationManager.getLastKnownLocation(provider) ?: continue
            if (lastLocation == null || location.time > lastLocation.time) lastLocation = location
        }
        // When no provider has a fix, the field is left as it is.
        val last = lastLocation ?: return
        val position = LatLng(last.latitude, last.longitude)

        // The IO block is given the application context, not the activity.
        val context = applicationContext
        // lifecycleScope is cancelled when the activity is destroyed, so setText never runs on a
        // destroyed screen.
        lifecycleScope.launch {
            // The geocoder may ask a server, so it runs off the main thread.
            val postcode = withContext(Dispatchers.IO) {
                val ukPosition = LocationUtils.checkUKLocation(context, position)
                LocationUtils.convertLocationToUKPostcode(context, ukPosition)
            }
            if (binding.postcodeText.text.isNullOrEmpty()) {
                binding.postcodeText.setText(postcode)
            }
        }
    }

    private fun onProviderTypeClick(position: Int) {
        // The adapter may report NO_POSITION (-1), which would otherwise index outside
        // providerTypes.
        if (position == RecyclerView.NO_POSITION) return

        // Trimmed before validation, so surrounding spaces do not cause a rejection, and the
        // trimmed form is what gets searched.
        val postcode = binding.postcodeText.text.toString().trim()
        // On rejection, nothing is searched and the previous type and postcode stay as they were.
        if (!LocationUtils.validateUKPostcode(postcode)) {
            binding.postcodeTextLayout.error = Localization.getString("SERVICE_FINDER_POSTCODE_ERROR")
            return
        }
        binding.postcodeTextLayout.error = null
        KeyboardUtils.hideKeyboard(this)

        // State is updated only after validation, so searchServices and Retry always use an
        // accepted pair.
        selectedProviderType = providerTypes[position]
        searchedPostcode = postcode
        searchServices()
    }

    private fun searchServices() {
        // Sends the type's key, the server type name, not the localized title.
        viewModel.getDOSList(searchedPostcode, selectedProviderType.key)
    }

    /**
     * For example, distances "1.2", "abc" and "0.5" become 0.5, 1.2, then "abc" last.
     */
    private fun showServiceList(services: List<HealthService>) {
        // Nearest first; a distance that is not a number goes last.
        healthServiceItems = services
            .sortedBy { it.patientDistance.toDoubleOrNull() ?: Double.MAX_VALUE }
            .map { HealthServiceItem(it) }
        binding.serviceListRecyclerView.adapter = HealthServiceAdapter(
            healthServiceItems,
            HealthServiceAdapter.HealthServiceClickListener { position -> onHealthServiceClick(position) }
        )
        // The header shows the type of the last accepted click, which is the one just searched.
        binding.serviceTypeIcon.setImageResource(selectedProviderType.imageResource)
        binding.serviceTypeTitle.text = selectedProviderType.title
        showPane(binding.serviceListPane)
    }

    private fun onHealthServiceClick(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        // Positions index into healthServiceItems, the same sorted list the adapter was built
        // from.
        showServiceDetails(healthServiceItems[position])
    }

    /**
     * Every view and click listener is rebound on each call, so the buttons always act on the
     * service now shown.
     */
    private fun showServiceDetails(item: HealthServiceItem) {
        val service = item.service
        binding.serviceDetailsHeaderTitle.text = Localization.getString(item.getTypeNameKey())
        binding.serviceDetailsTitle.text = item.getName()
        // The distance string is shown as it is, with " mi" added: "1.4" gives "1.4 mi", and a
        // non-number appears unchanged.
        binding.serviceDetailsDistance.text = "%s mi".format(service.patientDistance)
        // Open or closed at the time the details are shown.
        binding.serviceDetailsOpen.text =
            Localization.getString(if (item.isOpen()) "SERVICE_FINDER_OPEN_NOW" else "SERVICE_FINDER_CLOSED")
        binding.serviceDetailsHours.text = openingHoursText(service)

        // The telephone and website rows show only for a service that has them.
        val phone = service.phone.orEmpty()
        binding.serviceDetailsTelephone.text = phone
        binding.serviceDetailsTelephoneButton.visibility = if (phone.isEmpty()) View.GONE else View.VISIBLE
        // The listener is set even when the button is hidden; it captures this call's phone value.
        binding.serviceDetailsTelephoneButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
        }

        val url = service.url.orEmpty()
        binding.serviceDetailsWebsite.text = url
        binding.serviceDetailsWebsiteButton.visibility = if (url.isEmpty()) View.GONE else View.VISIBLE
        binding.serviceDetailsWebsiteButton.setOnClickListener {
            WebViewActivity.start(this, url, item.getName())
        }

        binding.serviceDetailsDirections.text = item.getAddress()
        binding.serviceDetailsDirectionsButton.setOnClickListener { openDirections(item) }

        // The details pane is reused, so it is scrolled back to the top for each new service.
        binding.serviceDetailsScrollView.scrollTo(0, 0)
        showPane(binding.serviceDetailsPane)
    }

    /**
     * Hands the service's position (from its grid reference) to a maps app, labelled with its
     * name.
     */
    private fun openDirections(item: HealthServiceItem) {
        // initializePosition runs before getPosition on every tap.
        item.initializePosition(this)
        val position = item.getPosition()
        val coordinates = "${position.latitude},${position.longitude}"
        // The coordinates serve both as the map centre and as the query, with the encoded name in
        // brackets, e.g. "geo:51.5,-0.1?q=51.5,-0.1(My%20Surgery)".
        val uri = Uri.parse("geo:$coordinates?q=$coordinates(${Uri.encode(item.getName())})")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * One line per weekday, then one per specified date, e.g. "Monday: 09:00-13:00, 14:00-18:00".
     */
    private fun openingHoursText(service: HealthService): String {
        // Null opening times give empty text. allHours == true also treats a null flag as false,
        // and the 24-hour line then replaces every day line.
        val openingTimes = service.openingTimes ?: return ""
        if (openingTimes.allHours == true) return Localization.getString("SERVICE_FINDER_OPEN_24_HOURS")

        val lines = ArrayList<String>()
        // A missing days or specifiedDates list adds no lines; when both are missing the result is
        // "".
        openingTimes.days?.forEach { lines.add("${it.day}: ${sessionsText(it.sessions)}") }
        openingTimes.specifiedDates?.forEach { lines.add("${it.date}: ${sessionsText(it.sessions)}") }
        return lines.joinToString("\n")
    }

    private fun sessionsText(sessions: List<OpeningTimesDaySession>?): String {
        // Null or empty sessions mean the day shows the localized closed label instead of times.
        if (sessions.isNullOrEmpty()) return Localization.getString("SERVICE_FINDER_CLOSED")
        return sessions.joinToString(", ") { "${timeText(it.start)}-${timeText(it.end)}" }
    }

    private fun timeText(time: OpeningTime): String {
        // Each part is padded to two digits: hours "9" and minutes "5" give "09:05", and a null
        // part gives "00".
        return "%s:%s".format(time.hours.orEmpty().padStart(2, '0'), time.minutes.orEmpty().padStart(2, '0'))
    }

    private fun showConnectionDialog() {
        val title = Localization.getString("CONNECTION_ERROR")
        val message = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val builder = createAlertDialogBuilder(title, message)

        // Retry asks again for the same postcode and type.
        builder.setPositiveButton(Localization.getString("RETRY")) { _, _ -> searchServices() }
        // Cancel only dismisses; the finder stays on the pane it was showing.
        builder.setNegativeButton(Localization.getString("CANCEL")) { _, _ -> }
        builder.setCancelable(true)
        // show() returns the dialog, and its buttons can be styled only after that.
        Themes.stylizeDialogButtons(builder.show())
    }
}
