/*
 * Models the directory-of-services reply. Each service carries address lines, a type, a distance,
 * an optional phone number, url and opening times. Opening times split into weekday entries and
 * specific-date entries, each with its sessions. Opening-time flags, lists, sessions and times may
 * be null.
 */
package com.evvavel.sdk.model.servicefinder

/** A service of the directory of services, as the dos call answers it. */
data class HealthService(
    val name: String,
    val address: List<String>,
    val type: HealthServiceType,
    val patientDistance: String,
    val openingTimes: OpeningTimes?,
    val easting: String,
    val northing: String,
    val phone: String?,
    val url: String?
)

data class HealthServiceType(val name: String?)

data class OpeningTimes(
    val allHours: Boolean?,
    val days: List<OpeningTimesDay>?,
    val specifiedDates: List<OpeningTimesSpecifiedDate>?
)

data class OpeningTimesDay(val day: String, val sessions: List<OpeningTimesDaySession>?)

data class OpeningTimesSpecifiedDate(val date: String, val sessions: List<OpeningTimesDaySession>?)
