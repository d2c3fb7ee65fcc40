package com.evvavel.sdk.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtils {
    /**
     * Uses the window token of the focused view, or of the decor view when nothing has focus.
     */
    fun hideKeyboard(activity: Activity) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = activity.currentFocus ?: activity.window.decorView
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Focuses the view first, because the input method only attaches to the focused view.
     */
    fun showKeyboard(activity: Activity, view: View) {
        view.requestFocus()
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The field can still take focus and clicks, but focusing it no longer opens the keyboard.
     */
    fun disableSoftInput(editText: EditText) {
        editText.showSoftInputOnFocus = false
    }
}
