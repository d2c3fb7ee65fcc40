package com.evvavel

import android.util.Log

/**
 * Crash-report sink of CrashReportingTree. Nothing is sent anywhere: every report is kept in
 * memory, oldest first, so runs and tests can read what was handed over.
 */
object FakeCrashLibrary {

    /** One report: the log priority, tag and message, plus the throwable for logError/logWarning. */
    data class Report(
        val priority: Int,
        val tag: String?,
        val message: String,
        val throwable: Throwable? = null,
    )

    private val reports = ArrayList<Report>()

    /** A copy of the reports so far; Timber may log from any thread. */
    val recorded: List<Report>
        get() = synchronized(reports) { ArrayList(reports) }

    fun log(priority: Int, tag: String?, message: String) {
        add(Report(priority, tag, message))
    }

    fun logError(t: Throwable) {
        add(Report(Log.ERROR, null, t.toString(), t))
    }

    fun logWarning(t: Throwable) {
        add(Report(Log.WARN, null, t.toString(), t))
    }

    private fun add(report: Report) {
        synchronized(reports) { reports.add(report) }
    }
}
