package com.evvavel.sdk.api

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.extensions.dpToPx
import com.evvavel.sdk.extensions.fromHtml
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.VoiceTextInputControl
import com.evvavel.sdk.ui.recyclerview.ButtonStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerMultiselectStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerStateAdapter
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.EvvavelStateMachine

class EvvavelActivity : EvvavelBaseActivity() {

    internal lateinit var binding: ActivityEvvavelBinding

    private var currentLayoutManager: RecyclerView.LayoutManager? = null
    private var currentStateAdapter: RecyclerView.Adapter<*>? = null
    private var isAvatarPaused: Boolean = false
    private var scrollViewWasAtTheBottom: Boolean = false
    private var isMuteMode = true
    private var stateImageUrl: String = ""
    private var audioFilename = ""
    /**
     * Captured once, when the activity object is created.
     */
    private val availableScreenHeight = ScreenUtils.availableScreenHeight
    /**
     * 45% of the available height, for example 900 px for 2000 px.
     */
    private var avatarHeight = (availableScreenHeight * 0.45).toInt()

    private fun handleTextOrVoiceInput(text: String, onValidationError: () -> Unit) {
        KeyboardUtils.hideKeyboard(this)

        // Trim spaces and control characters at the beginning and end of the string
        var inputText = text.trim { it <= ' ' }
        // Trim repeated whitespace between words
        inputText = inputText.replace("\\s{2,}".toRegex(), " ")

        // If input is empty, do nothing, just show error message
        if (inputText.isEmpty()) {
            // The input panels stay visible, so the user can correct the entry.
            onValidationError.invoke()
            return
        }

        // Read after validation, so an empty input leaves the state and the panels untouched. For
        // state types other than the three checked below, the panels are still hidden but no
        // result is sent.
        val currentStateType =
                EvvavelStateMachine.getInstance().currentState.type

        // Disable input panel
        binding.inputTextPanel.visibility = View.GONE
        binding.inputVoicePanel.visibility = View.GONE
        // INVISIBLE keeps the button's layout space, while GONE collapses the input panels.
        binding.previousAnswerButtonContainer.visibility = View.INVISIBLE

        // Show selected text
        if (currentStateType == StateType.SPEECH_INPUT ||
                currentStateType == StateType.VOICE_SELECT) {

            // The result is sent only from the callback, so the answer is shown before the state
            // machine advances.
            moveAvatarTextAndAnswerUp(inputText) {

                if (isMuteMode) {
                    // Send text without speech
                    EvvavelStateMachine.getInstance().receivedResult(
                            "__input_mode" to "voice",
                            "__final_speech_result" to inputText,
                            "__audio_data" to "")
                } else {
                    // Attach the recording only when the answer came from the microphone
                    val audioData =
                            if (binding.inputVoicePanel.inputType == VoiceTextInputControl.InputType.Microphone)
                                // A typed answer in a voice state sends an empty audio entry even
                                // when not muted.
                                audioFilename
                            else
                                ""
                    EvvavelStateMachine.getInstance().receivedResult(
                            "__input_mode" to "voice",
                            "__final_speech_result" to inputText,
                            "__audio_data" to audioData)
                }
            }
        }
        else if (currentStateType == StateType.TEXT_INPUT) {
            moveAvatarTextAndAnswerUp(inputText) {
                // Text mode sends no "__audio_data" key at all.
                EvvavelStateMachine.getInstance().receivedResult(
                        "__input_mode" to "text",
                        "__final_speech_result" to inputText)
            }
        }
    }

    private fun initRecyclerViewForButtonState(itemsList: ArrayList<String>) {
        //Init on the first time of usage
        if (currentStateAdapter == null || currentStateAdapter !is ButtonStateAdapter) {

            // Center the child view
            val flexboxLayoutManager = FlexboxLayoutManager(this).apply {
                flexDirection = FlexDirection.ROW
                flexWrap = FlexWrap.WRAP
                alignItems = AlignItems.CENTER
                justifyContent = JustifyContent.CENTER
            }

            currentLayoutManager = flexboxLayoutManager

            binding.recyclerView.layoutManager = currentLayoutManager

            currentStateAdapter = ButtonStateAdapter(ButtonStateAdapter.ItemClickListener { itemPosition ->
                onButtonOrSpinnerItemClick(itemPosition)
            })

            binding.recyclerView.adapter = currentStateAdapter
        }

        // The adapter and layout manager may be reused from the previous button state, so reset to
        // the top for the new items.
        currentLayoutManager?.scrollToPosition(0)

        // The block above guarantees a ButtonStateAdapter here, so this cast cannot fail.
        val currentAdapter = currentStateAdapter as ButtonStateAdapter

        currentAdapter.setData(itemsList)
        // Clear header items
        currentAdapter.clearHeaders()

        if (stateImageUrl.isNotEmpty()) {
            // Show the state image as a list header instead of RoundedCornersImage
            binding.roundedCornersImage.root.visibility = View.GONE
            // Headers are cleared on every call first, so the image header is never added twice.
            currentAdapter.addImageHeaderItem(stateImageUrl)
        }
        animateInputControls(binding.recyclerView)
    }

    private fun updateScrollHintVisibility() {
        // If the view is part of a scrollable view
        var scrollViewIsAtTheBottom = when (binding.alternativeRecyclerView.visibility) {
            // canScrollVertically(1) is false when the list cannot move further down. In the else
            // branch, the bottom is an exact match. For example, a 1500 px child in a 1000 px
            // viewport is at the bottom only when scrollY is 500.
            View.VISIBLE -> !binding.alternativeRecyclerView.canScrollVertically(1)
            else ->
                (binding.mainScrollView.scrollY == binding.mainScrollView.getChildAt(0)
                        .measuredHeight - binding.mainScrollView.measuredHeight)
        }
        //do not bring scroll indicator if avatar is paused
        if (isAvatarPaused) {
            hideScrollHint()
            binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
        }
            // Show hint if the scroll view was not always at the bottom
        else if (!scrollViewIsAtTheBottom && !scrollViewWasAtTheBottom) {
            //when we show scroll indicator, hide the button from layout for state with multi select spinner
            binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
            (currentStateAdapter as? SpinnerMultiselectStateAdapter)?.setSubmitButtonVisibility(View.VISIBLE)

            showScrollHint()
        } else {
            //in case if user completed the spinner, we will hide the scrollIndicator nad bring the button
            hideScrollHint()

            // Once set, this stays true, and the hint branch above requires it to be false. After
            // one arrival at the bottom, the hint is not shown again.
            scrollViewWasAtTheBottom = true

            val currentStateType = EvvavelStateMachine.getInstance().currentState.type

            //only if state of spinner was complete/hide the scroll indicator and display submit button
            if ((currentStateType == StateType.SPINNER_MULTI_SELECT_WITH_ID ||
                            currentStateType == StateType.SPINNER_MULTI_SELECT) &&
                    binding.recyclerView.visibility == View.VISIBLE) {
                binding.multiselectContinueButtonContainer.root.visibility = View.VISIBLE
                (currentStateAdapter as? SpinnerMultiselectStateAdapter)?.setSubmitButtonVisibility(View.INVISIBLE)
            }
        }
    }

    private fun showScrollHint() {
        // Skips restarting the fade-in when the hint is already visible, since this runs on every
        // scroll update.
        if (binding.scrollIndicator.visibility != View.VISIBLE) {
            binding.scrollIndicator.visibility = View.VISIBLE
            binding.scrollIndicator.animate()
                    .alpha(0.7f)
                    .setDuration(250L)
                    .withLayer()
                    .start()
        }
    }

    private fun hideScrollHint() {
        // The view becomes INVISIBLE only after the fade ends, so the hint fades out rather than
        // vanishing.
        binding.scrollIndicator.animate()
                .alpha(0f)
                .setDuration(250L)
                .withEndAction { binding.scrollIndicator.visibility = View.INVISIBLE }
                .withLayer()
                .start()
    }

    /**
     * For example, with a 2000 px available height and 60 dp equal to 180 px, this scrolls 1820
     * px.
     */
    private fun scrollIndicatorClick() {
        // Scroll by almost a whole screen
        val scrollDistance = availableScreenHeight - 60.dpToPx

        if (binding.alternativeRecyclerView.visibility == View.VISIBLE) {
            binding.alternativeRecyclerView.smoothScrollBy(0, scrollDistance)
        } else {
            binding.mainScrollView.smoothScrollBy(0, scrollDistance)
        }
    }

    /**
     * Unlike the button state, a new layout manager and adapter are always created.
     */
    private fun initRecyclerViewForSpinnerState(itemsList: ArrayList<String>) {
        val context: Context = this

        currentLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        currentLayoutManager?.scrollToPosition(0)

        currentStateAdapter = SpinnerStateAdapter(SpinnerStateAdapter.ItemClickListener { itemPosition ->
            onButtonOrSpinnerItemClick(itemPosition)
        })

        // if there are more than 20 items in the list, show avatar and text inside scrollable area
        val isSpinner20Plus = LibUtils.isAskNHSApp() && itemsList.size > 20

        // The alternative list is used only for that app with 21 or more items.
        val recyclerView = if (isSpinner20Plus) binding.alternativeRecyclerView else
            binding.recyclerView

        recyclerView.layoutManager = currentLayoutManager
        recyclerView.adapter = currentStateAdapter

        if (isSpinner20Plus) {

            // Headers are added before setData, so they precede the items.
            val currentAdapter = currentStateAdapter as SpinnerStateAdapter

            // Add avatar item header
            currentAdapter.addHeader(avatarHeight)

            // Add text item header
            val avatarText = binding.avatarSpeakText.htmlText
            // The text moves into the list header, so hiding it here avoids showing it twice.
            binding.avatarSpeakText.visibility = View.INVISIBLE
            val textView = LayoutInflater.from(context)
                    .inflate(R.layout.spinner_list_header_text, null) as TextView
            textView.fromHtml(avatarText)
            currentAdapter.addHeader(textView)
        }

        // The cast above is scoped to the if block, so it is repeated here.
        val currentAdapter = currentStateAdapter as SpinnerStateAdapter
        currentAdapter.setData(itemsList)

        animateInputControls(recyclerView)

    }
}
