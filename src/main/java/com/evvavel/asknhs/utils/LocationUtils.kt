/*
 * Converts between map coordinates and UK postcodes with the platform Geocoder, falling back to a
 * fixed default coordinate or postcode when a lookup fails. checkUKLocation and
 * convertLocationToUKPostcode reverse-geocode a point and check the first result's postcode with
 * validateUKPostcode. getLatLngByUKPostCode forward-geocodes a postcode. Geocoder IOExceptions are
 * printed and swallowed, so callers get a value rather than that exception.
 */
package com.evvavel.asknhs.utils

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.util.Locale

object LocationUtils {
    /**
     * Returns the input point only when the first reverse-geocoded address has a postcode that
     * passes validateUKPostcode. No address, a null or invalid postcode, or an IOException all
     * give the default coordinate.
     */
    fun checkUKLocation(context: Context, locationToCheck: LatLng): LatLng {
        var result = LatLng(51.507351, -0.127758)
        val latitude = locationToCheck.latitude
        val longitude = locationToCheck.longitude
        val geocoder = Geocoder(context, Locale.UK)
        try {
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            if (addresses != null && !addresses.isEmpty()) {
                val postalCode = addresses[0].postalCode
                if (postalCode != null && validateUKPostcode(postalCode)) {
                    result = locationToCheck
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return result
    }

    fun getLatLngByUKPostCode(context: Context, postcode: String): LatLng {
        val defaultLatLng = LatLng(51.507351, -0.127758)
        val result: LatLng?
        val geocoder = Geocoder(context)
        var addresses: List<Address>? = null
        try {
            // Appends ", UK" to the query, and unlike the reverse lookups this Geocoder uses the
            // device locale.
            addresses = geocoder.getFromLocationName("$postcode, UK", 1)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        result = if (addresses != null && !addresses.isEmpty()) {
            val latitude = addresses[0].latitude
            val longitude = addresses[0].longitude
            LatLng(latitude, longitude)
        } else {
            defaultLatLng
        }
        return result
    }

    fun convertLocationToUKPostcode(context: Context, location: LatLng): String {
        var result = ""
        var latitude = location.latitude
        var longitude = location.longitude
        // NaN coordinates, or a point both south of latitude 48 and west of longitude -7, are
        // replaced by the default coordinate before the lookup.
        if (latitude < 48 && longitude < -7 || latitude.isNaN() || longitude.isNaN()) {
            latitude = 51.507351; longitude = -0.127758
        }
        val geocoder = Geocoder(context, Locale.UK)
        try {
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            if (addresses != null) {
                // An empty address list throws here and is caught below, leaving the result as an
                // empty string. A missing or invalid postcode gives the fixed fallback instead.
                val postalCode = addresses[0].postalCode
                result =
                    if (postalCode != null && validateUKPostcode(postalCode)) postalCode else "WC2N 5DU"
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
        return result
    }

    fun validateUKPostcode(postCode: String): Boolean {
        val upperPostCode = postCode.uppercase(Locale.getDefault())
        val specialCasePostcodes = arrayOf(
            "AI-2640",
            "ASCN\\s?1ZZ",
            "STHL\\s?1ZZ",
            "TDCU\\s?1ZZ",
            "BBND\\s?1ZZ",
            "BIQQ\\s?1ZZ",
            "FIQQ\\s?1ZZ",
            "GX11\\s?1AA",
            "PCRN\\s?1ZZ",
            "GX11\\s?1AA",
            "SIQQ\\s?1ZZ",
            "TKCA\\s?1ZZ"
        )
        val specialCasePostcodeList: MutableList<String> = java.util.ArrayList(listOf(*specialCasePostcodes))
        specialCasePostcodeList.add("GIR\\s?0AA") // Special case postcode.
        // The special cases are joined into one alternation; otherwise the pattern takes an
        // outward code, optional whitespace, then a digit and two letters. For example, SW1A 1AA
        // matches as letter, letter, digit, letter, then 1AA.
        val strRegexValidateUkPostcode =
            "^((" + TextUtils.join("|", specialCasePostcodeList) + ")|((([A-Za-z][0-9]{1,2})|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})|(([A-Za-z][0-9][A-Za-z])|([A-Za-z][A-Ha-hJ-Yj-y][0-9]?[A-Za-z]))))\\s?[0-9][A-Za-z]{2}))$"
        val regexValidateUkPostcode = Regex(strRegexValidateUkPostcode)
        return regexValidateUkPostcode.matches(upperPostCode)
    }
}
