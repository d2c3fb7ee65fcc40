package com.evvavel.sdk.utils

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView

object EvvavelTextUtils {
    /**
     * Labels and spans are matched by index: the first occurrence of links[i] in the view's text
     * gets clickableSpans[i]. A label that is empty or not in the text is skipped.
     */
    fun makeLinks(
        textView: TextView,
        links: Array<out String>,
        clickableSpans: Array<out ClickableSpan>
    ) {
        val text = textView.text.toString()
        val spannableString = SpannableString(textView.text)
        for (i in links.indices) {
            val link = links[i]
            val startIndex = text.indexOf(link)
            if (link.isEmpty() || startIndex < 0) continue
            spannableString.setSpan(
                clickableSpans[i],
                startIndex,
                startIndex + link.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Without LinkMovementMethod the spans are drawn but taps do not reach them.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setText(spannableString, TextView.BufferType.SPANNABLE)
    }
}
