package com.evvavel.sdk.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.evvavel.sdk.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.BaseProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Colours every screen from the app's colour resources: controls take the primary colour, text
 * the primary text colour. The theme name is what the host asked for, passed on to web widgets.
 */
object Themes {
    private const val DEFAULT_THEME_NAME = "default"
    private const val OUTLINE_WIDTH_DP = 2
    private const val DISABLED_ALPHA = 0x66

    private var currentThemeName = DEFAULT_THEME_NAME

    /**
     * Property form of getPrimaryColor(); the JVM name differs so both forms can exist.
     */
    @get:JvmName("primaryColorValue")
    val primaryColor: Int
        get() = getPrimaryColor()

    fun getPrimaryColor(): Int =
        ContextCompat.getColor(LibUtils.applicationContext, R.color.primary_color)

    fun getPrimaryTextColor(): Int =
        ContextCompat.getColor(LibUtils.applicationContext, R.color.primary_text_color)

    private fun getErrorColor(): Int =
        ContextCompat.getColor(LibUtils.applicationContext, R.color.error_color)

    fun getCurrentThemeName(): String = currentThemeName

    /**
     * An empty name, as a host app passes when it asks for no theme, selects the default.
     */
    fun setCurrentTheme(themeName: String) {
        currentThemeName = themeName.ifEmpty { DEFAULT_THEME_NAME }
    }

    fun stylizeImageViewTint(imageView: ImageView) {
        imageView.setColorFilter(getPrimaryColor(), PorterDuff.Mode.SRC_ATOP)
    }

    fun stylizeTextColor(textView: TextView) {
        textView.setTextColor(getPrimaryColor())
    }

    fun stylizeAvatarBackground(imageView: ImageView) {
        val color = ContextCompat.getColor(imageView.context, R.color.avatar_background_color)
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * A Material progress indicator draws with its indicator colour, a plain ProgressBar with its
     * indeterminate tint.
     */
    fun stylizeCircularProgressBar(progressBar: ProgressBar) {
        if (progressBar is BaseProgressIndicator<*>) {
            progressBar.setIndicatorColor(getPrimaryColor())
        } else {
            progressBar.indeterminateTintList = ColorStateList.valueOf(getPrimaryColor())
        }
    }

    /**
     * Must run after show(), because the dialog's buttons only exist once it is shown.
     */
    fun stylizeDialogButtons(dialog: AlertDialog) {
        val color = getPrimaryColor()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(color)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(color)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(color)
    }

    fun stylizeLoginButtonFilled(button: Button) = stylizeFilledButton(button)

    fun stylizeLoginButtonOutline(button: Button) = stylizeOutlineButton(button)

    fun stylizeRoundedShadowButton(button: Button) = stylizeFilledButton(button)

    fun stylizeAssessmentButton(button: Button) = stylizeFilledButton(button)

    fun stylizePreviousAnswerButton(button: TextView) = stylizeOutlineButton(button)

    /**
     * The outline and the floating hint take the primary colour; the field's own underline too,
     * for a layout without a box.
     */
    fun stylizeLoginTextInput(layout: TextInputLayout, field: TextInputEditText) {
        val color = getPrimaryColor()
        layout.setBoxStrokeColor(color)
        layout.setHintTextColor(ColorStateList.valueOf(color))
        field.backgroundTintList = ColorStateList.valueOf(color)
    }

    /**
     * The stroke of the container's round outline (its background shape) takes the error colour
     * while isError is set, the primary colour otherwise; the white fill stays.
     */
    fun stylizeLoginTextInputRoundOutline(
        container: FrameLayout,
        field: EditText,
        isError: Boolean = false
    ) {
        val outlineColor = if (isError) getErrorColor() else getPrimaryColor()
        val strokeWidth = (OUTLINE_WIDTH_DP * container.resources.displayMetrics.density).toInt()
        (container.background.mutate() as GradientDrawable).setStroke(strokeWidth, outlineColor)
        field.setTextColor(getPrimaryTextColor())
    }

    /**
     * A filled primary-colour button with a white icon and label.
     */
    fun stylizeVideoCallButton(image: ImageView, text: TextView, layout: LinearLayout) {
        layout.backgroundTintList = ColorStateList.valueOf(getPrimaryColor())
        image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        text.setTextColor(Color.WHITE)
    }

    /** A disabled button keeps the primary colour, faded, so it reads as not clickable. */
    private fun stylizeFilledButton(button: Button) {
        val color = getPrimaryColor()
        button.backgroundTintList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(ColorUtils.setAlphaComponent(color, DISABLED_ALPHA), color)
        )
        button.setTextColor(Color.WHITE)
    }

    /**
     * A MaterialButton draws its outline from strokeColor; any other button from its background,
     * whose transparent fill stays transparent under the tint.
     */
    private fun stylizeOutlineButton(button: TextView) {
        val color = ColorStateList.valueOf(getPrimaryColor())
        if (button is MaterialButton) {
            button.strokeColor = color
        } else {
            button.backgroundTintList = color
        }
        button.setTextColor(color)
    }
}
