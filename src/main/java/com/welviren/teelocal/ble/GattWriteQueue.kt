package com.welviren.teelocal.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.util.Log
import java.util.ArrayDeque
import java.util.UUID

/**
 * Writes to one GATT characteristic in order, with at most one write in flight; the next write is
 * sent from onCharacteristicWrite() through [onWriteComplete]. The connection and characteristic
 * are read at each write, so nothing is written before they are known or after the connection is
 * cleared.
 */
class GattWriteQueue(
    private val tag: String,
    private val gatt: () -> BluetoothGatt?,
    private val characteristic: () -> BluetoothGattCharacteristic?,
) {
    /**
     * Guarded by the queue's lock, since writes are enqueued from both the main thread and GATT
     * callbacks.
     */
    private val queue = ArrayDeque<ByteArray>()
    private var writeInFlight = false

    fun enqueue(bytes: ByteArray) {
        synchronized(queue) { queue.addLast(bytes) }
        pump()
    }

    /** Any completion, successful or not, frees the slot; the status is not checked. */
    fun onWriteComplete() {
        synchronized(queue) { writeInFlight = false }
        pump()
    }

    private fun pump() {
        val next = synchronized(queue) {
            // A non-local return out of pump: while a write is in flight, onWriteComplete() pumps
            // the next one.
            if (writeInFlight) return
            val item = queue.poll()
            // The slot is taken only when a write was polled, so an empty queue leaves
            // writeInFlight false.
            writeInFlight = item != null
            item
        } ?: return
        val g = gatt() ?: return
        val target = characteristic() ?: return
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(
                target,
                next,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            target.value = next
            @Suppress("DEPRECATION")
            g.writeCharacteristic(target)
        }
        // A write that could not start is dropped, and the next is tried at once, until one
        // starts or the queue is empty.
        if (!ok) {
            Log.w(tag, "write failed, dropping and continuing queue")
            onWriteComplete()
        }
    }
}

/**
 * Turns on notifications for [characteristic] and writes its client configuration descriptor.
 * Without that descriptor no descriptor write happens, so onDescriptorWrite() never fires.
 */
fun enableNotifications(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, configUuid: UUID) {
    g.setCharacteristicNotification(characteristic, true)
    val descriptor = characteristic.getDescriptor(configUuid) ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    } else {
        @Suppress("DEPRECATION")
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        @Suppress("DEPRECATION")
        g.writeDescriptor(descriptor)
    }
}
