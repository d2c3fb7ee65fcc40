package com.evvavel.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evvavel.sdk.R
import com.evvavel.sdk.extensions.getActivity

/**
 * The screens' top bar: a back (home) button, a centred title and two optional action buttons at
 * the end, hidden until a screen sets them up. Back behaves like the device's Back key.
 */
class EvvavelToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Toolbar(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.evvavel_toolbar_content, this, true)
        // The content fills the whole bar, so the title is centred on the screen.
        setContentInsetsAbsolute(0, 0)
    }

    private val homeButton: ImageView = findViewById(R.id.evvavel_toolbar_home_button)
    private val titleView: TextView = findViewById(R.id.evvavel_toolbar_title)

    /** First action button at the end of the bar, GONE until a screen shows it. */
    val actionButton: ImageView = findViewById(R.id.evvavel_toolbar_action_button)

    /** Second action button, after actionButton; GONE until a screen shows it. */
    val additionalActionButton: ImageView =
        findViewById(R.id.evvavel_toolbar_additional_action_button)

    init {
        // The activity's onBackPressed runs, including any override such as closing a web page
        // first.
        homeButton.setOnClickListener { context.getActivity()?.onBackPressed() }
    }

    override fun getTitle(): CharSequence = titleView.text

    /**
     * Shows the title in the bar's own centred text view; Toolbar's built-in title stays unused.
     */
    override fun setTitle(title: CharSequence?) {
        titleView.text = title
        titleView.visibility = View.VISIBLE
    }

    fun setHomeEnabled(enabled: Boolean) {
        homeButton.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Clears and hides the title; the buttons are left as they are.
     */
    fun setEmpty() {
        titleView.text = ""
        titleView.visibility = View.GONE
    }
}
