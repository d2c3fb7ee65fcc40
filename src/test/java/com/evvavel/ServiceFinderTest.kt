/*
 * Checks the service finder screen from start to finish, along with the opening-hours and position
 * logic of a single list item. service builds a HealthService whose name, address, type and
 * distance are fixed, varying only the opening times and grid coordinates. rows maps a
 * RecyclerView's attached children to their trimmed text. The first test signs in and fetches
 * English strings before launching the screen, then walks from type to list, details and
 * directions and back out. The other two tests build a HealthServiceItem straight from service.
 */
package com.evvavel

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.asknhs.AskNHSServiceFinderActivity
import com.evvavel.asknhs.servicefinder.HealthServiceItem
import com.evvavel.sdk.model.servicefinder.HealthService
import com.evvavel.sdk.model.servicefinder.HealthServiceType
import com.evvavel.sdk.model.servicefinder.OpeningTime
import com.evvavel.sdk.model.servicefinder.OpeningTimes
import com.evvavel.sdk.model.servicefinder.OpeningTimesDay
import com.evvavel.sdk.model.servicefinder.OpeningTimesDaySession
import com.evvavel.sdk.model.servicefinder.OpeningTimesSpecifiedDate
import com.evvavel.sdk.utils.Localization
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

class ServiceFinderTest : AppTest() {
    /**
     * By default the service sits at grid origin with no opening times, and the last two
     * constructor arguments are always null here.
     */
    private fun service(
        openingTimes: OpeningTimes? = null, easting: String = "0", northing: String = "0"
    ) = HealthService("Test", listOf("1 High St"), HealthServiceType("Pharmacy"), "0.1", openingTimes,
        easting, northing, null, null)

    /**
     * Reads only the children currently attached to the list, so rows scrolled out of view are
     * missing; the tests compare a prefix.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { textOf(list.getChildAt(it)).trim() }

    @Test
    fun pharmaciesNearAPostcodeNearestFirstWithDetailsAndDirections() {
        signIn()
        // The assertions compare English labels, so the "en" strings are fetched first, and
        // runBlocking waits for them.
        runBlocking { Localization.fetch("en") }
        val finder = launch(AskNHSServiceFinderActivity::class.java,
            Intent(app, AskNHSServiceFinderActivity::class.java)).get()
        val types = finder.findViewById<RecyclerView>(R.id.provider_types_recycler_view)
        // Only the first two types are pinned; position 1, the second type, is the one clicked
        // below.
        assertEquals(listOf("GP", "Pharmacy"), rows(types).take(2))

        finder.findViewById<EditText>(R.id.postcode_text).setText("ls1 4ap")
        types.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val services = finder.findViewById<RecyclerView>(R.id.service_list_recycler_view)
        // The list fills only after results come back, so waitFor polls until it is both shown and
        // non-empty.
        waitFor { services.isShown && services.childCount > 0 }
        // Nearest first: the distances in miles at the end of each row ascend.
        assertEquals(listOf("Boots Pharmacy\n19 Albion Arcade, Leeds, LS1 5ER - 0.1 mi",
            "Park Lane Pharmacy\n4 Park Lane, Leeds, LS2 9JT - 0.8 mi"), rows(services).take(2))

        services.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle(300)
        val details = textOf(finder.findViewById<View>(R.id.service_details_pane))
        // Whether the service is open depends on the clock, so either word is accepted.
        assertTrue(details, details.contains("Boots Pharmacy") && details.contains("0.1 mi")
            && details.contains("0113 242 0001") && details.contains("https://www.boots-pharmacy.example/leeds-albion")
            && (details.contains("Open now") || details.contains("Closed")))
        finder.findViewById<View>(R.id.service_details_directions_button).performClick()
        // The directions URI's scheme-specific part has the form lat,lng?query. The text before
        // the question mark is split on the comma into two doubles.
        val (lat, lng) = nextStartedActivity()!!.data!!.schemeSpecificPart.substringBefore("?").split(",").map { it.toDouble() }
        // LS1 5ER, in the middle of Leeds.
        assertEquals(53.797, lat, 0.003)
        assertEquals(-1.544, lng, 0.003)

        // Each close icon steps back one level, from details to the list and from the list to the
        // types. Back then finishes the screen with RESULT_OK.
        finder.findViewById<View>(R.id.service_details_close_icon).performClick()
        assertTrue(services.isShown)
        finder.findViewById<View>(R.id.service_type_close_icon).performClick()
        assertTrue(types.isShown)
        finder.onBackPressed()
        assertTrue(finder.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(finder).resultCode)
    }

    @Test
    fun openOrClosedFromTheOpeningTimes() {
        // Every expected value is computed from this single reading of the clock.
        val now = LocalDateTime.now()
        // Minutes since midnight, so 14:05 gives 845.
        val minute = now.hour * 60 + now.minute
        // The full weekday name in the default locale, used as today's OpeningTimesDay name.
        val today = now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
        // Day, month and year joined by dashes, the form the specified dates use here.
        val date = now.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        // Splits minutes into unpadded hour and minute strings, so 780 becomes "13" and "0".
        fun session(from: Int, to: Int) = OpeningTimesDaySession(
            OpeningTime("${from / 60}", "${from % 60}"), OpeningTime("${to / 60}", "${to % 60}"))
        fun isOpen(allHours: Boolean, days: List<OpeningTimesDay>?, dates: List<OpeningTimesSpecifiedDate>? = null) =
            HealthServiceItem(service(OpeningTimes(allHours, days, dates))).isOpen()
        // From 00:00 to 23:59. From noon on, the two sessions end at 11:00 and 11:40, both before
        // now. Before noon, the single session from 13:00 to 23:59 lies after now.
        val allDay = session(0, 23 * 60 + 59)
        // Open strictly inside a session, to the minute.
        val insideAllDay = minute in 1 until 23 * 60 + 59
        // Two sessions that both miss the current time.
        val missing = if (minute >= 720) listOf(session(0, 660), session(661, 700)) else listOf(session(780, 1439))

        // insideAllDay is false in minute 0 and minute 1439, because the session bounds themselves
        // count as closed.
        assertEquals(insideAllDay, isOpen(false, listOf(OpeningTimesDay(today, listOf(allDay)))))
        assertEquals(false, isOpen(false, listOf(OpeningTimesDay(today, missing))))
        // A day name that matches no weekday leaves the service closed.
        assertEquals(false, isOpen(false, listOf(OpeningTimesDay("Someday", listOf(allDay)))))
        // Open all hours with no day list counts as open.
        assertEquals(true, isOpen(true, null))
        // A specified date for today wins over all hours and the weekday; other dates don't count.
        assertEquals(false, isOpen(true, null, listOf(OpeningTimesSpecifiedDate(date, null))))
        // Today's specified date with the all-day session outweighs the weekday sessions that miss
        // now.
        assertEquals(insideAllDay, isOpen(false, listOf(OpeningTimesDay(today, missing)),
            listOf(OpeningTimesSpecifiedDate(date, listOf(allDay)))))
        // A specified date other than today is ignored, leaving the all-hours answer.
        assertEquals(true, isOpen(true, null, listOf(OpeningTimesSpecifiedDate("01-01-1999", null))))
    }

    @Test
    fun positionFromEastingAndNorthingIsWgs84() {
        // Ordnance Survey's worked example (Caister water tower): TG 51409 13177 is
        // 52.65798 N, 1.71605 E in WGS84 (52.65757 N, 1.71792 E before the datum shift).
        val item = HealthServiceItem(service(easting = "651409", northing = "313177"))
        // The expected values are the datum-shifted ones. The 0.0002 degree tolerance is smaller
        // than the gap to the unshifted position (about 0.0004 in latitude and 0.0019 in
        // longitude), so an unshifted result fails.
        item.initializePosition(app)
        assertEquals(52.65798, item.position.latitude, 0.0002)
        assertEquals(1.71605, item.position.longitude, 0.0002)
    }
}
