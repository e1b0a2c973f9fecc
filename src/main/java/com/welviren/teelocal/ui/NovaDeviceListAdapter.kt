/*
 * Shows NovaDevice entries in two-line platform rows, with the name on top and host:port below,
 * and reports taps through the onClick callback; submit replaces the whole list and redraws every
 * row.
 */
package com.welviren.teelocal.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class NovaDeviceListAdapter(
    private val onClick: (NovaDevice) -> Unit,
) : RecyclerView.Adapter<NovaDeviceListAdapter.VH>() {

    private val items = mutableListOf<NovaDevice>()

    fun submit(newItems: List<NovaDevice>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val device = items[position]
        holder.name.text = device.name
        holder.address.text = "${device.host}:${device.port}"
        // The listener captures the device bound at this position, so a tap reports that entry.
        holder.itemView.setOnClickListener { onClick(device) }
    }

    override fun getItemCount(): Int = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val address: TextView = view.findViewById(android.R.id.text2)
    }
}
