// The VictorDevice stand-in behind Robolectric's Bluetooth shadows: a bonded peripheral that
// advertises Victor's service to a running scan, offers its GATT table (data characteristic with
// notifications, firmware characteristic), reads the app's newline-ended JSON frames and answers
// with notifications cut to the negotiated MTU.
package com.rennemex.victor.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.rennemex.victor.BleConnection
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class BleVictor(val device: VictorDevice, context: Context, address: String = "AA:BB:CC:DD:EE:01") {
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val peripheral: BluetoothDevice = adapter.getRemoteDevice(address)
    private val service = BluetoothGattService(BleConnection.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val data = BluetoothGattCharacteristic(BleConnection.DATA,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val firmware = BluetoothGattCharacteristic(BleConnection.FIRMWARE,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private var gatt: BluetoothGatt? = null
    private lateinit var app: BluetoothGattCallback
    private var mtu = 23
    private val inbound = ByteArrayOutputStream()

    /** While set, firmware writes wait for releaseFirmware() before they complete. */
    var holdFirmware = false
    private val held = mutableListOf<() -> Unit>()

    /** Completes the firmware writes held so far. */
    fun releaseFirmware() {
        holdFirmware = false
        held.toList().also { held.clear() }.forEach { it() }
    }

    /** Every frame the app wrote to the data characteristic, in order. */
    val frames = mutableListOf<ByteArray>()

    init {
        data.addDescriptor(BluetoothGattDescriptor(BleConnection.CCC, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(data)
        service.addCharacteristic(firmware)
        shadowOf(adapter).setEnabled(true)
        shadowOf(peripheral).setName("Victor")
        shadowOf(peripheral).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(peripheral).setGattConnectionInterceptor { attach(it) }
        device.listener = ::notify
    }

    /** Answers the app's running scan with Victor's advertisement; false while no scan runs. */
    fun advertise(): Boolean {
        // Each call hands one scan result to the first registered scan callback only, whereas a
        // real peripheral keeps advertising on its own to every scan in range; connectTo in the
        // tests keeps calling this until a scan is running.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.firstOrNull() ?: return false
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BleConnection.SERVICE.leastSignificantBits).putLong(BleConnection.SERVICE.mostSignificantBits).array()
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid)
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(peripheral, record, -50, 0L))
        return true
    }

    /** Victor goes out of range. */
    fun dropLink() {
        gatt?.let { app.onConnectionStateChange(it, 8, BluetoothProfile.STATE_DISCONNECTED) }
    }

    private fun attach(connection: BluetoothGatt) {
        gatt = connection
        inbound.reset()
        val shadow = shadowOf(connection)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(data)
        app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, value: Int, status: Int) {
                // An attribute value holds at most 512 bytes, whatever the MTU.
                mtu = minOf(value, 515)
                app.onMtuChanged(g, value, status)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION")
                val bytes = c.value.copyOf()
                val complete = {
                    // Like Android's stack, a write longer than an attribute value is refused.
                    if (bytes.size > 512) app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
                    else {
                        app.onCharacteristicWrite(g, c, status)
                        if (c.uuid == BleConnection.FIRMWARE) device.firmware(bytes) else receive(bytes)
                    }
                }
                if (holdFirmware && c.uuid == BleConnection.FIRMWARE) held += complete else complete()
            }
        })
        shadow.notifyConnection(peripheral.address)
    }

    private fun receive(frame: ByteArray) {
        frames += frame
        for (byte in frame) {
            if (byte == '\n'.code.toByte()) {
                device.handle(JSONObject(inbound.toString(Charsets.UTF_8)))
                inbound.reset()
            } else inbound.write(byte.toInt())
        }
    }

    private fun notify(message: JSONObject) {
        // Notifications go out as soon as a connection exists, whether or not the app has written
        // the client configuration descriptor; under the Bluetooth GATT rules a peripheral sends
        // notifications only after that descriptor enables them.
        val connection = gatt ?: return
        val bytes = (message.toString() + "\n").toByteArray()
        for (start in bytes.indices step mtu - 3) {
            app.onCharacteristicChanged(connection, data, bytes.copyOfRange(start, minOf(bytes.size, start + mtu - 3)))
        }
    }
}
