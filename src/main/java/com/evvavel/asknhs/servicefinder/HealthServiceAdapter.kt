/*
 * Shows a fixed list of HealthServiceItem entries in a RecyclerView, one row each with the name
 * and the address plus distance. Each bound row reports taps to a HealthServiceClickListener as
 * the row's adapter position, which the owner maps back to its own list.
 */
package com.evvavel.asknhs.servicefinder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.databinding.HealthServiceItemBinding

class HealthServiceAdapter(
    private val healthServiceItems: List<HealthServiceItem>,
    private val itemClickListener: HealthServiceClickListener)
    : RecyclerView.Adapter<HealthServiceAdapter.HealthServiceViewHolder>() {

    /**
     * Wraps a lambda so that rows report only an index, and callers look the item up in their own
     * list.
     */
    class HealthServiceClickListener(private val clickListener: (position: Int) -> Unit) {
        fun onClick(position: Int) = clickListener(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HealthServiceViewHolder {
        return HealthServiceViewHolder.from(parent)
    }

    override fun onBindViewHolder(holder: HealthServiceViewHolder, position: Int) {
        val healthServiceItem = healthServiceItems[position]
        holder.bind(healthServiceItem, itemClickListener)
    }

    override fun getItemCount(): Int = healthServiceItems.size

    class HealthServiceViewHolder(private val binding: HealthServiceItemBinding)
        : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: HealthServiceItem, clickListener: HealthServiceClickListener) {
            binding.healthServiceName.text = item.getName()
            binding.healthServiceAddress.text = item.getAddressWithDistance()
            binding.root.setOnClickListener {
                // The position is read at tap time rather than bind time, so it follows moves; it
                // can be RecyclerView.NO_POSITION while the row is being removed.
                clickListener.onClick(adapterPosition)
            }
        }

        companion object {
            fun from(parent: ViewGroup): HealthServiceViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                // Passing parent with attachToRoot false applies its layout params and leaves
                // attachment to RecyclerView.
                val binding = HealthServiceItemBinding.inflate(layoutInflater, parent, false)

                return HealthServiceViewHolder(binding)
            }
        }
    }
}
