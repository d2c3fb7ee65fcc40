/*
 * Start and end times of a session, with hours and minutes held as nullable strings.
 */
package com.evvavel.sdk.model.servicefinder

data class OpeningTimesDaySession(val start: OpeningTime, val end: OpeningTime)

data class OpeningTime(val hours: String?, val minutes: String?)
