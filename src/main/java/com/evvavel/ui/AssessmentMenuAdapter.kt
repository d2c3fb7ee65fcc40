package com.evvavel.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.R

/**
 * The assessments menu: a transparent header of the given height, so the avatar above shows
 * through, then one row per conversation. A tap reports the conversation's index, not the row.
 */
class AssessmentMenuAdapter(
    private val items: List<AssessmentMenuItem>,
    private val headerHeight: Int,
    private val listener: AssessmentMenuListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ITEM = 1
        private const val HEADER_ROWS = 1
    }

    /** [icon] is the name of a drawable in the app's resources. */
    data class AssessmentMenuItem(val icon: String, val title: String)

    fun interface AssessmentMenuListener {
        fun onAssessmentClick(position: Int)
    }

    override fun getItemCount(): Int = items.size + HEADER_ROWS

    override fun getItemViewType(position: Int): Int =
        if (position < HEADER_ROWS) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.item_assessment_menu_header, parent, false))
        } else {
            ItemViewHolder(inflater.inflate(R.layout.item_assessment_menu, parent, false), listener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(headerHeight)
            is ItemViewHolder -> holder.bind(items[position - HEADER_ROWS])
        }
    }

    private class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(height: Int) {
            val params = itemView.layoutParams
            params.height = height
            itemView.layoutParams = params
        }
    }

    private class ItemViewHolder(view: View, listener: AssessmentMenuListener) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.assessment_menu_item_icon)
        private val title: TextView = view.findViewById(R.id.assessment_menu_item_title)

        init {
            view.setOnClickListener {
                // Read at click time, so it stays right after the list changes.
                val row = bindingAdapterPosition
                if (row != RecyclerView.NO_POSITION) {
                    listener.onAssessmentClick(row - HEADER_ROWS)
                }
            }
        }

        fun bind(item: AssessmentMenuItem) {
            icon.setImageResource(drawableId(itemView.context, item.icon))
            title.text = item.title
        }

        /**
         * Looks the name up under the application's package and then under the R package (they
         * differ when the application id is not the R package); unknown names get ic_assessment.
         */
        private fun drawableId(context: Context, name: String): Int {
            val resources = context.resources
            var id = resources.getIdentifier(name, "drawable", context.packageName)
            if (id == 0) {
                id = resources.getIdentifier(name, "drawable", R::class.java.name.substringBeforeLast('.'))
            }
            return if (id != 0) id else R.drawable.ic_assessment
        }
    }
}
