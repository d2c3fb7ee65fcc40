/*
 * A transparent WebView that shows HTML snippets, prefixing each with a style block built from the
 * current text color and ConversationStyles.current.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import com.evvavel.sdk.R
import com.evvavel.sdk.utils.ConversationStyles
import kotlin.math.roundToInt
import kotlin.text.trimIndent

class HtmlTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : WebView(context, attrs, defStyle) {
    private var textColorCSS = "#000000"

    init {
        // Converts the pixel dimension to a font size in sp: 48 px at a scaled density of 3 gives
        // 16.
        val textSizePx = context.resources.getDimension(R.dimen.avatar_speak_text_size)
        settings.defaultFontSize =
            (textSizePx / Resources.getSystem().displayMetrics.scaledDensity).roundToInt()
        setBackgroundColor(Color.TRANSPARENT)
        // Consumes long presses so the WebView's own long-press handling does not start.
        setOnLongClickListener { true }
        isLongClickable = false
        isHapticFeedbackEnabled = false
    }

    var htmlText: String = ""
        set(value) {
            field = value
            loadData(
                if (value.isNotEmpty()) {
                    Uri.encode(getCSS() + value)
                } else {
                    value
                }, "text/html; charset=utf-8", null
            )
        }

    fun setTextColor(value: Int) {
        // Drops the alpha byte, so 0xFF336699 becomes #336699.
        textColorCSS = String.format("#%06X", 0xFFFFFF and value)
    }

    private fun getCSS(): String {
        // ConversationStyles.current follows the base rules, so its rules win at equal
        // specificity.
        val css = """
            <style>
                html, body {
                    margin: 0;
                    padding: 0;
                    font-family: sans-serif;
                    font-weight: 300;
                    color: $textColorCSS;
                }

                ${ConversationStyles.current}
            </style>
        """.trimIndent()
        return css.trim()
    }
}
