package com.evvavel.sdk.api

import android.os.Handler
import android.view.View
import android.webkit.URLUtil
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.fromHtml
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.recyclerview.ButtonStateAdapter
import com.evvavel.sdk.ui.recyclerview.MultiselectItem
import com.evvavel.sdk.ui.recyclerview.SpinnerMultiselectStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerStateAdapter
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.squareup.picasso.Picasso

/**
 * Subclass of EvvavelBaseActivity which displays state information to the user, and
 * allows them to answer prompts by selecting buttons, spinner items and multiselect items.
 */
class EvvavelActivity : EvvavelBaseActivity() {
    internal lateinit var binding: ActivityEvvavelBinding

    private var currentStateAdapter: RecyclerView.Adapter<*>? = null

    private var scrollViewWasAtTheBottom: Boolean = false

    private var currentLayoutManager: RecyclerView.LayoutManager? = null

    private var evvavelDeviceManager : IDeviceManager? = null

    private var selectedPosition = -1
    private var selectIndicesStr = ""

    private var currentTTSPath = ""

    private val availableScreenHeight: Int
    private val contentHeight: Int
    init {
        this.availableScreenHeight = ScreenUtils.getAvailableScreenHeight()
        // Start offset for the slide-in animation, at 55% of the available height; for example,
        // 2000 px gives 1100 px.
        contentHeight = (availableScreenHeight.toDouble() * 0.55).toInt()
    }

    private fun initRecyclerViewForSpinnerMultiselectState(itemsList: ArrayList<String>, exclusiveRows: List<Int>) {
        // The adapter and layout manager are reused only when the multiselect adapter is already
        // attached, so the casts below always succeed.
        if (currentStateAdapter == null || currentStateAdapter !is SpinnerMultiselectStateAdapter) {
            currentLayoutManager = androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
            binding.recyclerView.layoutManager = currentLayoutManager
            currentStateAdapter = SpinnerMultiselectStateAdapter(SpinnerMultiselectStateAdapter.SelectionChangedListener { selectedItems ->
                binding.multiselectContinueButtonContainer.submitButton.isEnabled = selectedItems.isNotEmpty()
            }, SpinnerMultiselectStateAdapter.SubmitListener { selectedItems -> onSpinnerMultiselectSubmit(selectedItems) })
            binding.recyclerView.adapter = currentStateAdapter
        }

        currentLayoutManager?.scrollToPosition(0)
        (currentStateAdapter as SpinnerMultiselectStateAdapter).setData(itemsList.mapIndexed { index, text -> MultiselectItem(index, text, exclusiveRows.contains(index)) }, Localization.getString("CONTINUE"))
        (currentStateAdapter as SpinnerMultiselectStateAdapter).setSubmitButtonVisibility(View.INVISIBLE)
        // Submit stays disabled until the selection listener reports a non-empty selection.
        binding.multiselectContinueButtonContainer.submitButton.isEnabled = false

        animateInputControls(binding.recyclerView)
    }

    private fun animateInputControls(viewToAnimate : View, endAction : (() -> Unit)? = null) {
        // Waits 250 ms, then fades the view in from alpha 0 and slides it from contentHeight to y
        // 0 over 250 ms. The scroll hint is re-evaluated only after the view has settled.
        Handler(mainLooper).postDelayed({
            viewToAnimate.alpha = 0f
            viewToAnimate.visibility = View.VISIBLE
            viewToAnimate.y = contentHeight.toFloat()
            viewToAnimate.animate().alpha(1f).y(0f).setDuration(250).withEndAction {
                scrollViewWasAtTheBottom = false
                updateScrollHintVisibility()
                endAction?.invoke()
            }.withLayer().start()
        }, 250)

    }

    private fun onButtonOrSpinnerItemClick(position: Int) {
        binding.recyclerView.visibility = View.GONE
        binding.alternativeRecyclerView.visibility = View.GONE
        binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
        hideScrollHint()
        stopRecognition()
        // The title stays empty for any other adapter type, which hides the previous-answer
        // button.
        var title = ""
        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        // Audio is stopped first, so the avatar speech is reported as finished before the answer
        // is sent.
        runOnUiThread {
            receivedResult(EvvavelStateMachine.instance, "__avatar_spoken_status", "success")
        }

        this.selectedPosition = position
        binding.previousAnswerContainer.visibility = View.INVISIBLE
        if (currentStateAdapter is ButtonStateAdapter)
            title = (currentStateAdapter as ButtonStateAdapter).getItemData(position)
        else if (currentStateAdapter is SpinnerStateAdapter)
            title = (currentStateAdapter as SpinnerStateAdapter).getItemData(position)
        moveAvatarTextAndAnswerUp(title) { sendSpinnerOrButtonResultToStateMachine() }

    }

    private fun onSpinnerMultiselectSubmit(selectedItems : List<MultiselectItem>) {
        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        runOnUiThread {
            receivedResult(EvvavelStateMachine.instance, "__avatar_spoken_status", "success")
        }
        binding.recyclerView.visibility = View.GONE
        binding.alternativeRecyclerView.visibility = View.GONE
        binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE

        // Carries the items' own indices, not their list positions; for example, indices 0, 2 and
        // 5 give "0,2,5". An empty selection gives "".
        selectIndicesStr = selectedItems.joinToString(",") { it.index.toString() }

        var selectedTitle = ""
        if (selectedItems.isNotEmpty()) {
            selectedTitle = selectedItems.first().text
            // Shows the first choice plus a count of the rest; for example, three items give
            // "Apple +2".
            if (selectedItems.size > 1)
                selectedTitle += " +${selectedItems.size-1}"
        }
        moveAvatarTextAndAnswerUp(selectedTitle) { sendSpinnerOrButtonResultToStateMachine() }
    }

    private fun showDeviceWaitingUI(cancelText: String?, progressImageUrl: String?) {
        // With neither cancel text nor image there is nothing to wait on visibly, so the layout is
        // hidden and no animation runs.
        if (cancelText.isNullOrEmpty() && progressImageUrl.isNullOrEmpty()) {
            binding.deviceWaitingLayout.root.visibility = View.GONE
            return
        }

        if (cancelText.isNullOrEmpty()) {
            binding.deviceWaitingLayout.cancelButton.visibility = View.GONE
        } else {
            binding.deviceWaitingLayout.cancelButton.visibility = View.VISIBLE
            binding.deviceWaitingLayout.cancelButton.text = cancelText
        }

        if (progressImageUrl.isNullOrEmpty()) {
            binding.deviceWaitingLayout.waitingImage.visibility = View.GONE
        } else {
            binding.deviceWaitingLayout.waitingImage.visibility = View.VISIBLE
            // Cleared before loading so a previous state's image is not shown while the new one
            // loads.
            binding.deviceWaitingLayout.waitingImage.setImageResource(android.R.color.transparent)
            Picasso.get().load(progressImageUrl).into(binding.deviceWaitingLayout.waitingImage)
        }
        // Let the waiting layout fill the space below the avatar text once it is laid out
        Handler(mainLooper).postDelayed({
            val height = availableScreenHeight - binding.avatarSpeakText.bottom
            binding.deviceWaitingLayout.root.layoutParams.height = height
        }, 200)

        animateInputControls(binding.deviceWaitingLayout.root)
    }

    private fun handleDeviceCancel() {
        binding.deviceWaitingLayout.root.visibility = View.GONE
        // The cancel label becomes the shown answer. The device manager hears of the cancel only
        // after the move-up animation ends, and nothing happens if it is null.
        moveAvatarTextAndAnswerUp(binding.deviceWaitingLayout.cancelButton.text.toString()) {
            evvavelDeviceManager?.userCancelledDeviceWait()
        }
    }

    // A URL answer is shown as the part after '#', or as nothing if there is none
    private fun parseAnswerText(answerText : String) : String {
        var parsedString = answerText

        if (URLUtil.isValidUrl(answerText)) {
            parsedString = if (answerText.contains("#")) {
                val parts = answerText.split("#")
                if (parts.size>1)
                    parts[1]
                else
                    ""
            } else {
                ""
            }
        }

        return parsedString
    }


    private fun moveAvatarTextAndAnswerUp(answerText : String, onAnimationEnd : () -> Unit) {
        hideScrollHint()
        binding.mainScrollView.smoothScrollTo(0,0)

        val avatarText = binding.avatarSpeakText.htmlText
        binding.previousAnswerButton.text = parseAnswerText(answerText)

        // This tests the raw answer, so a URL without '#' still shows the container with empty
        // text.
        if (answerText.isEmpty()) {
            binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
        } else {
            binding.previousAnswerButtonContainer.visibility = View.VISIBLE
            binding.previousAnswerButtonContainer.alpha = 0f
            binding.previousAnswerButtonContainer.animate().alpha(1f).setDuration(250).withLayer().start()
        }

        binding.previousAnswerContainer.visibility = View.INVISIBLE
        binding.previousAnswerContainer.isClickable = false
        binding.previousAnswerAvatarSpeakText.alpha = 0.3f
        binding.previousAnswerAvatarSpeakText.visibility = View.VISIBLE
        fromHtml(binding.previousAnswerAvatarSpeakText, avatarText)


        // Posted so the previous text is laid out before its height is read. The container starts
        // at the avatar text's y and moves by 250 minus its height; for example, 120 + 80 gives a
        // translation of 50.
        binding.previousAnswerAvatarSpeakText.post {
            binding.avatarSpeakText.htmlText =  ""
            binding.avatarSpeakText.visibility = View.INVISIBLE
            binding.previousAnswerContainer.visibility = View.VISIBLE
            binding.previousAnswerContainer.y = binding.avatarSpeakText.y
            val height = binding.previousAnswerAvatarSpeakText.height + binding.previousAnswerButton.height
            binding.previousAnswerContainer.animate().translationY((250 - height).toFloat()).setDuration(300).withEndAction {
                // Clicks are allowed only once the container has stopped moving.
                binding.previousAnswerContainer.isClickable = true
                onAnimationEnd()
            }.withLayer().start()
        }
    }

    internal fun sendSpinnerOrButtonResultToStateMachine() {
        val currentState = EvvavelStateMachine.instance.currentState
        val resultMap = HashMap<String, String>()
        // Multiselect states report the comma-joined indices. All other states report
        // selectedPosition, which is "-1" if no item click set it.
        if (currentState.type == StateType.SPINNER_MULTI_SELECT_WITH_ID || currentState.type == StateType.SPINNER_MULTI_SELECT ) {
            resultMap["__selected_indices_array"] = selectIndicesStr
        } else {
            resultMap["__selected_option_index"] = "$selectedPosition"
        }
        resultMap["__input_mode"] = "manual"
        EvvavelStateMachine.instance.receivedResult(resultMap)
    }

    companion object

}
