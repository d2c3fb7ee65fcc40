/*
 * Wraps one HealthService for list display and map clustering. The text getters clean and
 * HTML-decode the service's name and address, and map its type name to a key string. isOpen
 * compares the device's current time with the service's opening times. The map position is
 * computed from grid easting and northing by initializePosition, which must run before
 * getPosition.
 */
package com.evvavel.asknhs.servicefinder

import android.content.Context
import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.evvavel.sdk.model.servicefinder.HealthService
import com.evvavel.sdk.model.servicefinder.OpeningTimesDaySession
import com.evvavel.sdk.utils.LibUtils
import uk.me.jstott.jcoord.OSRef
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HealthServiceItem(val service: HealthService): ClusterItem {
    /**
     * Cached result of initializePosition; null until then.
     */
    private var _position: LatLng? = null

    fun getName(): String {
        return LibUtils.htmlDecode(service.name)
    }

    fun getAddress(): String {
        var addressText = TextUtils.join(", ", service.address)
        // Example: the joined text "A,  B, " loses its trailing ", " and then its double space,
        // giving "A, B".
        val lastComma = ",\\s+$"
        addressText = addressText.replace(lastComma.toRegex(), "")
        val manySpaces = "\\s{2,}"
        addressText = addressText.replace(manySpaces.toRegex(), " ")
        val manyCommas = ",{2,}"
        addressText = addressText.replace(manyCommas.toRegex(), ",")
        return LibUtils.htmlDecode(addressText)
    }

    fun getTypeNameKey(): String {
        val serviceType = service.type
        if (serviceType.name != null) {
            // Any unlisted name, and a null name, fall back to the pharmacy key.
            return when (serviceType.name) {
                "Dental Practice", "Dental Service", "Dental Services" -> "SERVICETYPENAMEDENTIST"
                "GP Practice", "GP in hours" -> "SERVICETYPENAMEGP"
                "Urgent Care", "UCC", "Urgent Care Centre (UCC)" -> "SERVICETYPENAMEUCC"
                "Emergency Department", "Emergency Department (ED)" -> "SERVICETYPENAMEAE"
                "Optical", "Optician" -> "SERVICETYPENAMEOPTICIAN"
                else -> "SERVICETYPENAMEPHARMACY"
            }
        }
        return "SERVICETYPENAMEPHARMACY"
    }

    fun getAddressWithDistance(): String {
        // Example: "1 High St - 0.4 mi"; the distance is inserted as stored.
        return "%s - %s mi".format(getAddress(), service.patientDistance)
    }

    fun isOpen(): Boolean {
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        val today = sdf.format(Date())

        if (service.openingTimes != null) {
            val ot = service.openingTimes
            val st = ot?.specifiedDates
            // A matching specific date decides the result on its own, ahead of allHours and the
            // weekday schedule, even when its sessions show the service closed.
            if (st != null && st.size > 0) {
                for (d in st) {
                    if (d.date == today) {
                        return checkOneDay(d.sessions)
                    }
                }
            }
            val allHours = if (ot != null) ot.allHours else false
            if (allHours!!) return true
            val days = ot?.days
            if (days != null && days.size > 0) {
                for (tod in days) {
                    // Case is ignored, and today's name comes from the device's default locale.
                    if (tod.day.lowercase(Locale.getDefault()) == getTodayName().lowercase(Locale.getDefault())) {
                        return checkOneDay(tod.sessions)
                    }
                }
            }
        }

        // Having no opening times, or finding no entry for today, both count as closed.
        return false
    }

    /**
     * For each session, builds today's start and end from its hours and minutes, and unparseable
     * parts become 0. Example: for a session of 09:00 to 17:30 at 12:15, both checks pass and the
     * result is true; both bounds are strict.
     */
    private fun checkOneDay(sessions: List<OpeningTimesDaySession>?): Boolean {
        if (sessions != null) {
            val cal = Calendar.getInstance()
            for (s in sessions) {
                // Calendar.getInstance keeps the current seconds and milliseconds, and only the
                // hour and minute are replaced.
                val sc = Calendar.getInstance()
                sc[Calendar.HOUR_OF_DAY] = LibUtils.parseIntOrDefault(s.start.hours, 0)
                sc[Calendar.MINUTE] = LibUtils.parseIntOrDefault(s.start.minutes, 0)

                val ec = Calendar.getInstance()
                ec[Calendar.HOUR_OF_DAY] = LibUtils.parseIntOrDefault(s.end.hours, 0)
                ec[Calendar.MINUTE] = LibUtils.parseIntOrDefault(s.end.minutes, 0)

                if (cal.after(sc) && cal.before(ec)) return true
            }
        }
        return false
    }

    private fun getTodayName(): String {
        val calendar: Calendar = Calendar.getInstance()
        return SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.time)
    }

    fun initializePosition(context: Context) {
        // Converts once; later calls keep the cached LatLng.
        if(_position == null) {
            val osRef = OSRef(service.easting.toInt(), service.northing.toInt())
            val wgsRef = osRef.toLatLng()
            // Called on wgsRef before its latitude and longitude are read into the stored
            // position.
            wgsRef.toWGS84()
            _position = LatLng(wgsRef.latitude, wgsRef.longitude)
        }
    }

    override fun getPosition(): LatLng {
        // Throws if initializePosition has not run, because _position is still null.
        return _position!!
    }

    override fun getTitle(): String? {
        // Cluster markers get no title or snippet.
        return null
    }

    override fun getSnippet(): String? {
        return null
    }
}
