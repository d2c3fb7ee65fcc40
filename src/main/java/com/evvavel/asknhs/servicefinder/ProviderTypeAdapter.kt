/*
 * Shows a fixed list of ProviderTypeItem entries in a RecyclerView, one row per item, with the
 * item's image resource as the logo and its title as the name. onCreateViewHolder inflates a row
 * binding through the holder's factory, and onBindViewHolder fills it. Each row click is passed on
 * as an adapter position to the caller's lambda, which ProviderTypeClickListener wraps.
 */
package com.evvavel.asknhs.servicefinder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.databinding.ProviderTypeItemBinding

class ProviderTypeAdapter(
    private val providerTypes: List<ProviderTypeItem>,
    private val itemClickListener: ProviderTypeClickListener
) : RecyclerView.Adapter<ProviderTypeAdapter.ProviderTypeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderTypeViewHolder {
        return ProviderTypeViewHolder.from(parent)
    }

    override fun onBindViewHolder(holder: ProviderTypeViewHolder, position: Int) {
        holder.bind(providerTypes[position], itemClickListener)
    }

    override fun getItemCount(): Int = providerTypes.size

    class ProviderTypeViewHolder(private val binding: ProviderTypeItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ProviderTypeItem, clickListener: ProviderTypeClickListener) {
            binding.typeLogo.setImageResource(item.imageResource)
            binding.typeName.text = item.title
            itemView.setOnClickListener {
                // Passes the holder's current position rather than the item, so the listener must
                // index the same list the adapter was built with.
                clickListener.onClick(adapterPosition)
            }
        }

        companion object {
            fun from(parent: ViewGroup): ProviderTypeViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val binding = ProviderTypeItemBinding.inflate(inflater, parent, false)
                return ProviderTypeViewHolder(binding)
            }
        }
    }

    class ProviderTypeClickListener(private val clickListener: (position: Int) -> Unit) {
        fun onClick(position: Int) = clickListener(position)
    }
}
