package com.evvavel.sdk.extensions

import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.widget.TextView

/**
 * Shows [html] as styled text: tags such as <b> and <br> are rendered, entities are decoded.
 */
@Suppress("DEPRECATION")
internal fun TextView.fromHtml(html: String) {
  text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
  } else {
    Html.fromHtml(html)
  }
}

/**
 * Converts dp to whole pixels with the system density, e.g. 60.dpToPx is 180 at density 3.0.
 */
internal val Int.dpToPx: Int
  get() = (this * Resources.getSystem().displayMetrics.density).toInt()
