package com.evvavel.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/**
 * The text input layout of the sign-in and account forms, inflated from their layouts and
 * styled by Themes.stylizeLoginTextInput. Its hint and error are TextInputLayout's own.
 */
class LoginTextInputLayout : TextInputLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
