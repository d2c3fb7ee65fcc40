package com.evvavel.sdk.ui.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.R
import com.evvavel.sdk.utils.Themes

/**
 * Multi-select list with a submit button as its last row. Selecting an exclusive row clears the
 * others, and selecting a normal row clears the exclusive ones.
 */
class SpinnerMultiselectStateAdapter(
    private val selectionChangedListener: SelectionChangedListener,
    private val submitListener: SubmitListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Gets the selected items, in list order, after every tap on a row.
     */
    fun interface SelectionChangedListener {
        fun onSelectionChanged(selectedItems: List<MultiselectItem>)
    }

    /**
     * Gets the selected items, in list order, when submit is triggered.
     */
    fun interface SubmitListener {
        fun onSubmit(selectedItems: List<MultiselectItem>)
    }

    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_SUBMIT = 1
    }

    private val items = ArrayList<MultiselectItem>()
    /**
     * Positions in [items], not item indices.
     */
    private val selectedPositions = HashSet<Int>()
    private var submitButtonText = ""
    private var submitButtonVisibility = View.INVISIBLE
    /**
     * The bound submit button, changed in place so visibility updates need no rebind.
     */
    private var submitButton: Button? = null

    /**
     * Replaces the rows and clears the selection; [submitButtonText] labels the submit row.
     */
    fun setData(items: List<MultiselectItem>, submitButtonText: String) {
        this.items.clear()
        this.items.addAll(items)
        this.submitButtonText = submitButtonText
        selectedPositions.clear()
        notifyDataSetChanged()
    }

    /**
     * [visibility] is a View visibility constant; INVISIBLE keeps the row's space.
     */
    fun setSubmitButtonVisibility(visibility: Int) {
        submitButtonVisibility = visibility
        submitButton?.visibility = visibility
    }

    /**
     * Hands the current selection to the submit listener, whoever pressed submit.
     */
    fun triggerSubmit() {
        submitListener.onSubmit(getSelectedItems())
    }

    private fun getSelectedItems(): List<MultiselectItem> =
        items.filterIndexed { position, _ -> position in selectedPositions }

    private fun onItemClick(position: Int) {
        if (!selectedPositions.remove(position)) {
            if (items[position].isExclusive) {
                selectedPositions.clear()
            } else {
                selectedPositions.removeAll { items[it].isExclusive }
            }
            selectedPositions.add(position)
        }
        // Every row may have changed, and the submit row follows the selection.
        notifyItemRangeChanged(0, itemCount)
        selectionChangedListener.onSelectionChanged(getSelectedItems())
    }

    override fun getItemCount(): Int = items.size + 1

    override fun getItemViewType(position: Int): Int =
        if (position < items.size) VIEW_TYPE_ITEM else VIEW_TYPE_SUBMIT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_ITEM) {
            ItemViewHolder(inflater.inflate(R.layout.item_state_multiselect, parent, false))
        } else {
            SubmitViewHolder(inflater.inflate(R.layout.item_state_multiselect_submit, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> {
                holder.checkBox.text = items[position].text
                holder.checkBox.isChecked = position in selectedPositions
            }
            is SubmitViewHolder -> {
                holder.button.text = submitButtonText
                holder.button.isEnabled = selectedPositions.isNotEmpty()
                holder.button.visibility = submitButtonVisibility
                submitButton = holder.button
            }
        }
    }

    private inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox = view as CheckBox

        init {
            Themes.stylizeTextColor(checkBox)
            checkBox.setOnClickListener {
                // Taps on a row that is being removed have no position and are ignored.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(position)
                }
            }
        }
    }

    private inner class SubmitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = ViewCompat.requireViewById(view, R.id.multiselect_submit_button)

        init {
            Themes.stylizeAssessmentButton(button)
            button.setOnClickListener { triggerSubmit() }
        }
    }
}
