package com.evvavel.sdk.ui.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.R
import com.evvavel.sdk.utils.Themes
import com.squareup.picasso.Picasso

/**
 * Answer buttons of a button state. Image headers (the state image of IMAGE_WITH_BUTTONS) come
 * before the buttons, so a button's view position is its data index plus [getHeadersSize].
 */
class ButtonStateAdapter(private val itemClickListener: ItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Gets the data index of the tapped button; headers are not counted.
     */
    fun interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    companion object {
        private const val VIEW_TYPE_IMAGE_HEADER = 0
        private const val VIEW_TYPE_BUTTON = 1
    }

    private val items = ArrayList<String>()
    private val imageHeaderUrls = ArrayList<String>()

    fun setData(items: List<String>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Adds a header row that shows the image at [imageUrl] above the buttons.
     */
    fun addImageHeaderItem(imageUrl: String) {
        imageHeaderUrls.add(imageUrl)
        notifyDataSetChanged()
    }

    fun clearHeaders() {
        imageHeaderUrls.clear()
        notifyDataSetChanged()
    }

    fun getHeadersSize(): Int = imageHeaderUrls.size

    /**
     * The label of the button at data index [position].
     */
    fun getItemData(position: Int): String = items[position]

    override fun getItemCount(): Int = imageHeaderUrls.size + items.size

    override fun getItemViewType(position: Int): Int =
        if (position < imageHeaderUrls.size) VIEW_TYPE_IMAGE_HEADER else VIEW_TYPE_BUTTON

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_IMAGE_HEADER) {
            ImageHeaderViewHolder(inflater.inflate(R.layout.item_state_image_header, parent, false))
        } else {
            ButtonViewHolder(inflater.inflate(R.layout.item_state_button, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ImageHeaderViewHolder -> Picasso.get()
                .load(imageHeaderUrls[position])
                .error(R.drawable.image_not_available)
                .fit()
                .centerInside()
                .into(holder.imageView)
            is ButtonViewHolder -> holder.button.text = items[position - imageHeaderUrls.size]
        }
    }

    private class ImageHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView = view as ImageView
    }

    private inner class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button = view as Button

        init {
            Themes.stylizeAssessmentButton(button)
            button.setOnClickListener {
                // Taps on a row that is being removed have no position and are ignored.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(position - imageHeaderUrls.size)
                }
            }
        }
    }
}
