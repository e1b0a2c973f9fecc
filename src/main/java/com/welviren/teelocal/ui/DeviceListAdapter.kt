/*
 * Lists Bluetooth LE scan results in a RecyclerView using the platform two-line list item and
 * reports taps through the onClick lambda. submit replaces the whole list and redraws every row.
 */
package com.welviren.teelocal.ui

import android.bluetooth.le.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DeviceListAdapter(private val onClick: (ScanResult) -> Unit) :
    RecyclerView.Adapter<DeviceListAdapter.VH>() {

    private val items = mutableListOf<ScanResult>()

    fun submit(newItems: List<ScanResult>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(
            android.R.layout.simple_list_item_2, parent, false
        )
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val r = items[position]
        // Uses the name advertised in the scan record first, then the device's own name, then a
        // placeholder.
        val displayName = r.scanRecord?.deviceName ?: r.device.name ?: "(unnamed device)"
        holder.name.text = displayName
        holder.address.text = "${r.device.address}  •  ${r.rssi} dBm"
        // The click listener is set again on each bind, so a recycled row reports the result now
        // at its position.
        holder.itemView.setOnClickListener { onClick(r) }
    }

    override fun getItemCount() = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(android.R.id.text1)
        val address: TextView = v.findViewById(android.R.id.text2)
    }
}
