/*
 * Combines a text field with microphone and keyboard switch buttons and a send button into one
 * input control. Speech results are shown through setInterimText, which puts the latest partial
 * phrase after baseText, the text already committed. Switching modes first sets inputType, then
 * fixes the current text into baseText and calls the mode listener at once. Button visibility,
 * text, cursor and keyboard changes are posted to the main looper, so they run after that listener
 * returns. Sending calls the submit listener and then clears both the text and baseText.
 */
package com.evvavel.sdk.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.LinearLayout
import com.evvavel.sdk.databinding.VoiceTextInputControlBinding
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.Themes

@Suppress("unused")
class VoiceTextInputControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleResources: Int = 0,
) : LinearLayout(context, attrs, defStyle, defStyleResources) {

    /**
     * Whether the buttons to switch between microphone and keyboard are hidden when switching
     * to keyboard; if false, the microphone button is shown instead.
     */
    var shouldHideInputTypeControls: Boolean = true

    /**
     * The getter trims whitespace and the setter does not, so setting "  hi " reads back as "hi".
     */
    var text: String
        get() = binding.voiceTextInput.text.trim().toString()
        set(value) {
            binding.voiceTextInput.setText(value)
        }

    /**
     * Holds the current mode and is updated before the posted UI changes have run.
     */
    var inputType: InputType = InputType.Microphone

    private lateinit var binding: VoiceTextInputControlBinding
    private var onSubmitListener: (() -> Unit)? = null
    private var onSwitchedToMicrophoneListener: (() -> Unit)? = null
    private var onSwitchedToKeyboardListener: (() -> Unit)? = null
    /**
     * Holds the committed prefix: it is empty, or it is trimmed text followed by exactly one
     * space.
     */
    private var baseText: String = ""

    init {
        // Passing attachToRoot as true adds the inflated views as children of this LinearLayout.
        binding = VoiceTextInputControlBinding.inflate(LayoutInflater.from(context), this, true)

        binding.voiceTextInput.setOnFocusChangeListener { _, hasFocus ->
            // both "voiceTextInput.requestFocus()" and user tapping on text input should
            // result in switching to keyboard
            if (hasFocus)
                switchToKeyboard()
        }

        // Switches once per gesture, when the finger goes down. Returning false keeps the
        // button's own handling.
        binding.buttonSwitchToKeyboard.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) switchToKeyboard()
            return@setOnTouchListener false
        }
        binding.buttonSwitchToMicrophone.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) switchToMicrophone()
            return@setOnTouchListener false
        }

        // The listener runs before clearing so it can still read text; baseText is cleared too.
        binding.buttonSend.setOnClickListener {
            onSubmitListener?.invoke()
            clearText()
        }

        Themes.stylizeImageViewTint(binding.buttonSend)
        Themes.stylizeTextColor(binding.voiceTextInput)
    }

    fun setOnSwitchedToMicrophoneListener(listener: () -> Unit) {
        onSwitchedToMicrophoneListener = listener
    }

    fun setOnSwitchedToKeyboardListener(listener: () -> Unit) {
        onSwitchedToKeyboardListener = listener
    }

    fun setOnSubmitListener(listener: () -> Unit) {
        onSubmitListener = listener
    }

    fun showMicrophoneButton() {
        binding.buttonSwitchToKeyboard.visibility = GONE
        binding.buttonSwitchToMicrophone.visibility = VISIBLE
    }

    fun showKeyboardButton() {
        binding.buttonSwitchToKeyboard.visibility = VISIBLE
        binding.buttonSwitchToMicrophone.visibility = GONE
    }

    fun hideInputTypeButtons() {
        binding.buttonSwitchToKeyboard.visibility = GONE
        binding.buttonSwitchToMicrophone.visibility = GONE
    }

    /**
     * Each call replaces the previous interim text rather than adding to it: with baseText "hello
     * ", calls with "wor" and then "world" give "hello wor" and then "hello world".
     */
    fun setInterimText(interimText: String) {
        text = baseText + interimText
    }

    /**
     * The trailing space is added only to non-empty text: "hello" becomes "hello ", and "" or "  "
     * becomes "", so no leading space appears.
     */
    fun updateBaseText() {
        baseText = text.trim()
        if (baseText.isNotEmpty())
            baseText += " "
    }

    fun clearText() {
        text = ""
        baseText = ""
    }

    fun switchToKeyboard() {
        inputType = InputType.Keyboard
        updateBaseText()
        // update buttons, text and cursor position on the next main looper pass
        Handler(Looper.getMainLooper()).post {
            if (shouldHideInputTypeControls) {
                hideInputTypeButtons()
            } else {
                showMicrophoneButton()
            }
            // Resetting the text to baseText leaves one trailing space, and the selection places
            // the cursor after it, ready for typing.
            text = baseText
            binding.voiceTextInput.setSelection(text.length)
            showKeyboard()
        }
        onSwitchedToKeyboardListener?.invoke()
    }

    fun switchToMicrophone() {
        inputType = InputType.Microphone
        updateBaseText()
        // The microphone mode posts its UI update the same way, showing the keyboard button and
        // hiding the soft keyboard after the listener has run.
        Handler(Looper.getMainLooper()).post {
            showKeyboardButton()
            text = baseText
            hideKeyboard()
        }
        onSwitchedToMicrophoneListener?.invoke()
    }

    /**
     * This does nothing when the view's context is not an Activity, for example when it is a
     * wrapped context.
     */
    fun showKeyboard() {
        (context as? Activity)?.let { KeyboardUtils.showKeyboard(it, binding.voiceTextInput) }
    }

    fun hideKeyboard() {
        (context as? Activity)?.let { KeyboardUtils.hideKeyboard(it) }
    }

    /**
     * Microphone is the mode every new control starts in.
     */
    enum class InputType {
        Microphone,
        Keyboard
    }
}
