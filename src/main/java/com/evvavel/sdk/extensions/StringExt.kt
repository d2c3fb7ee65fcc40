/*
 * sha256 digests the string's UTF-8 bytes and folds them into lowercase hex, two characters per
 * byte, 64 in all. stripHtmlTags parses HTML to plain text, drops object replacement characters
 * and trims whitespace.
 */
package com.evvavel.sdk.extensions

import android.os.Build
import android.text.Html
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@Throws(NoSuchAlgorithmException::class)
internal fun String.sha256(): String {
  val bytes = MessageDigest.getInstance("SHA-256").digest(this.toByteArray())
  return bytes.fold("") { hex, byte ->
    hex + "%02x".format(byte)
  }
}

// Converts an HTML string into a String while stripping HTML tags.
internal fun String.stripHtmlTags(): String {
  val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT,
            null, null)
  } else {
    Html.fromHtml(this, null, null)
  }

  return spanned.toString().replace("\uFFFC", "").trim()
}
