/*
 * Manages one Bluetooth LE link to a peripheral that advertises SERVICE, covering scanning,
 * pairing, GATT connection, MTU negotiation, notification subscription and a serialized write
 * queue. Control runs from scan() through scanCallback and connectNow, then through the bond
 * broadcast if pairing is needed, then openGatt, service discovery, the MTU request and
 * subscribe(). It ends in onDescriptorWrite, which reports ready. Public calls and GATT callbacks
 * post to the main looper through onMain, so the connection state is changed on one thread, and
 * posted work is dropped after close(). Every error goes through fail(), which tears the link down
 * before reporting a message, and writes are sent one at a time.
 */
package com.rennemex.victor

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.ArrayDeque
import java.util.UUID

/**
 * Permission is checked at runtime through permitted() and SecurityException catches instead of
 * lint annotations.
 */
@SuppressLint("MissingPermission")
class BleConnection(
    private val context: Context,
    private val listener: Listener
) : AutoCloseable {

    /**
     * ready() carries the negotiated write length, and frame() receives copies of DATA
     * notifications. writeComplete() fires only for DATA writes, and disconnected() fires on every
     * disconnect() call, even when nothing was connected.
     */
    interface Listener {
        fun busyChanged(busy: Boolean)
        fun status(message: String)
        fun ready(maximumWriteLength: Int)
        fun frame(bytes: ByteArray)
        fun writeComplete()
        fun disconnected()
    }

    /**
     * SERVICE filters the scan and holds DATA, which is used for notifications and acknowledged
     * writes, and FIRMWARE, which is used for writes without response. CCC is the descriptor
     * written to switch notifications on.
     */
    companion object {
        val SERVICE: UUID = UUID.fromString("8E6CA9C2-8B9B-4C94-BF4C-0CBB2C0C2F10")
        val DATA: UUID = UUID.fromString("8E6CA9C2-8B9B-4C94-BF4C-0CBB2C0C2F21")
        val FIRMWARE: UUID = UUID.fromString("8E6CA9C2-8B9B-4C94-BF4C-0CBB2C0C2F22")
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when there is no BluetoothManager, and scan() treats that the same as Bluetooth being
     * off.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    private var gatt: BluetoothGatt? = null
    private var dataCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * 20 matches the default 23-byte ATT MTU minus the header, and disconnect() resets to it.
     */
    private var maximumWriteLength = 20
    private var scanning = false
    /**
     * When set, the receiver starts a new scan as soon as the adapter reports STATE_ON.
     */
    private var waitingForBluetooth = false
    /**
     * The device whose pairing is in progress; bond broadcasts for any other address are ignored.
     */
    private var pendingBond: BluetoothDevice? = null
    private var closed = false
    /**
     * Queued writes; writing holds the one in flight, and while it is non-null drainWrites sends
     * nothing.
     */
    private val writes = ArrayDeque<PendingWrite>()
    private var writing: PendingWrite? = null

    /**
     * firmware selects the FIRMWARE characteristic and write-without-response; otherwise DATA with
     * an acknowledged write is used.
     */
    private data class PendingWrite(val bytes: ByteArray, val firmware: Boolean)

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    if (state == BluetoothAdapter.STATE_ON) {
                        if (waitingForBluetooth) scan()
                    } else {
                        // Activity is sampled before disconnect() clears waitingForBluetooth. For
                        // example, if a scan was running when the adapter turned off, wasActive is
                        // true, so STATE_ON later restarts the scan. Any state other than
                        // STATE_ON, including turning on, lands here.
                        val wasActive = waitingForBluetooth || scanning ||
                            pendingBond != null || gatt != null
                        disconnect()
                        waitingForBluetooth = wasActive
                        listener.status("Turn on Bluetooth to find Victor.")
                    }
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val target = pendingBond ?: return
                    @Suppress("DEPRECATION")
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // The broadcast covers every device, so only the one being paired counts.
                    if (device?.address != target.address) return
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                        BluetoothDevice.BOND_BONDED -> {
                            pendingBond = null
                            openGatt(device!!)
                        }
                        // BOND_NONE means the pairing ended without a bond; BOND_BONDING is
                        // ignored while the user answers the prompt.
                        BluetoothDevice.BOND_NONE -> {
                            pendingBond = null
                            fail("Pairing was canceled or failed")
                        }
                    }
                }
            }
        }
    }

    /**
     * The receiver is registered on construction and removed only in close(), so each instance
     * needs close().
     */
    init {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED).apply {
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(bluetoothReceiver, filter)
        }
    }

    fun permitted(): Boolean = listOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT
    ).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Callers return at once and the work runs later on the main thread. The closed check happens
     * at run time, so actions queued before close() do nothing.
     */
    private fun onMain(action: () -> Unit) {
        handler.post { if (!closed) action() }
    }

    /**
     * Permission and adapter state are rechecked each time, and stopScanning() clears any earlier
     * scan and its timeout before a new one starts.
     */
    fun scan() = onMain {
        if (!permitted()) {
            listener.busyChanged(false)
            listener.status("Bluetooth permission is required to find Victor")
            return@onMain
        }
        val bluetooth = adapter
        if (bluetooth == null || !bluetooth.isEnabled) {
            waitingForBluetooth = true
            listener.busyChanged(false)
            listener.status("Turn on Bluetooth to find Victor.")
            return@onMain
        }
        waitingForBluetooth = false
        stopScanning()
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            bluetooth.bluetoothLeScanner.startScan(listOf(filter), settings, scanCallback)
            scanning = true
            listener.busyChanged(true)
            listener.status("Scanning…")
            // If nothing is found within 15 seconds, stopScan ends the scan.
            handler.postDelayed(stopScan, 15_000)
        } catch (_: SecurityException) {
            fail("Bluetooth permission was revoked")
        }
    }

    /**
     * Only ends the scan and reports a status; it does not call disconnect(), so disconnected() is
     * not sent.
     */
    private val stopScan = Runnable {
        stopScanning()
        listener.busyChanged(false)
        listener.status("No Victor found. Enable connection mode on Victor and tap Try Again.")
    }

    private fun stopScanning() {
        handler.removeCallbacks(stopScan)
        // runCatching swallows errors from a scanner that is already gone or from an adapter that
        // is off.
        if (scanning && permitted()) runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        scanning = false
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // stopScanning() clears scanning, so only the first result connects and later results
            // are dropped.
            if (!scanning || !permitted()) return
            stopScanning()
            try {
                connectNow(result.device)
            } catch (_: SecurityException) {
                fail("Bluetooth permission was revoked")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            if (scanning) fail("Bluetooth scan failed ($errorCode). Tap Try Again.")
        }
    }

    /**
     * disconnect() clears any earlier link first. The 60-second timeout then covers pairing,
     * connecting, discovery, MTU and subscription, and it is cancelled only when subscription
     * succeeds or the link is torn down.
     */
    private fun connectNow(device: BluetoothDevice) {
        disconnect()
        listener.busyChanged(true)
        handler.postDelayed(timeout, 60_000)

        val bondState = device.bondState
        if (bondState == BluetoothDevice.BOND_BONDED) {
            openGatt(device)
            return
        }
        // The device is left unbonded here; the bond broadcast continues with openGatt once
        // pairing succeeds.
        pendingBond = device
        listener.status("Enter Victor’s passkey in the Android pairing prompt")
        if (!device.createBond()) fail("Could not start Bluetooth pairing")
    }

    private fun openGatt(device: BluetoothDevice) {
        listener.status("Connecting to ${device.name ?: "Victor"}")
        // autoConnect is false and the LE transport is forced. GATT callbacks arrive on a binder
        // thread, which is why each one goes through onMain.
        gatt = device.connectGatt(context, false, callbacks, BluetoothDevice.TRANSPORT_LE)
    }

    private val timeout = Runnable { fail("Bluetooth connection timed out. Try again.") }

    private val callbacks = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(peer: BluetoothGatt, status: Int, newState: Int) =
            onMain {
                // Identity against the current gatt discards late callbacks from a connection that
                // has already been closed.
                if (peer !== gatt) return@onMain
                // Intermediate states such as connecting fall through and change nothing.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("Disconnected ($status). Enable connection mode on Victor to reconnect.")
                } else if (newState == BluetoothProfile.STATE_CONNECTED &&
                    !peer.discoverServices()
                ) {
                    fail("Could not discover Victor services")
                }
            }

        override fun onServicesDiscovered(peer: BluetoothGatt, status: Int) = onMain {
            if (peer !== gatt) return@onMain
            val service = peer.getService(SERVICE)
            dataCharacteristic = service?.getCharacteristic(DATA)
            if (status != BluetoothGatt.GATT_SUCCESS || dataCharacteristic == null) {
                fail("Secure Victor v2 service is unavailable")
                return@onMain
            }
            // If the MTU request is refused, subscription goes ahead at 20 bytes; otherwise
            // onMtuChanged continues the setup.
            if (!peer.requestMtu(517)) subscribe(peer)
        }

        override fun onMtuChanged(peer: BluetoothGatt, mtu: Int, status: Int) = onMain {
            if (peer !== gatt) return@onMain
            // The ATT header takes 3 bytes of each packet, and an attribute value holds at most 512.
            maximumWriteLength = if (status == BluetoothGatt.GATT_SUCCESS) {
                (mtu - 3).coerceIn(20, 512)
            } else {
                // A failed negotiation falls back to 20 bytes. On success, an mtu of 517 gives
                // 514, clamped to 512, and an mtu of 185 gives 182.
                20
            }
            // Subscription follows whether or not the MTU change succeeded.
            subscribe(peer)
        }

        override fun onDescriptorWrite(
            peer: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) = onMain {
            if (peer !== gatt || descriptor.uuid != CCC) return@onMain
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Secure notification subscription failed ($status)")
                return@onMain
            }
            // A successful CCC write is the point where the link counts as ready, so the overall
            // timeout stops here.
            handler.removeCallbacks(timeout)
            listener.busyChanged(false)
            listener.ready(maximumWriteLength)
        }

        // Older Android versions deliver notifications through this overload, and a null value is
        // dropped. The bytes are copied so that the posted frame does not depend on the
        // characteristic object.
        @Deprecated("Required on Android 12")
        override fun onCharacteristicChanged(peer: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            deliverFrame(peer, characteristic.uuid, characteristic.value?.copyOf() ?: return)
        }

        // Android 13 and later pass the value directly; both overloads end in deliverFrame.
        override fun onCharacteristicChanged(
            peer: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) = deliverFrame(peer, characteristic.uuid, value.copyOf())

        // Only DATA notifications from the current connection reach the listener.
        private fun deliverFrame(peer: BluetoothGatt, uuid: UUID, bytes: ByteArray) = onMain {
            if (peer !== gatt || uuid != DATA) return@onMain
            listener.frame(bytes)
        }

        // drainWrites leaves writing set until this callback, so the queue advances only here, for
        // firmware writes as well.
        override fun onCharacteristicWrite(
            peer: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) = onMain {
            if (peer !== gatt) return@onMain
            // The write watchdog and the in-flight slot are cleared before the status is checked,
            // so both are reset on failure too.
            handler.removeCallbacks(writeTimeout)
            writing = null
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Bluetooth write failed ($status)")
                return@onMain
            }
            if (characteristic.uuid == DATA) listener.writeComplete()
            drainWrites()
        }
    }

    /**
     * Notifications are enabled locally, then the CCC descriptor is written; the result arrives in
     * onDescriptorWrite.
     */
    private fun subscribe(peer: BluetoothGatt) {
        val characteristic = dataCharacteristic ?: return
        val descriptor = characteristic.getDescriptor(CCC)
        if (descriptor == null || !peer.setCharacteristicNotification(characteristic, true)) {
            fail("Victor notifications are unavailable")
            return
        }
        // Android 13 and later return a status code, while earlier versions return a Boolean from
        // the deprecated form.
        val requested = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            peer.writeDescriptor(
                descriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            ) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                peer.writeDescriptor(descriptor)
            }
        }
        if (!requested) fail("Could not subscribe to Victor")
    }

    /**
     * Each bytes array is sent as one characteristic write with no splitting, so keeping within
     * the length from ready() is the caller's job.
     */
    fun write(bytes: ByteArray, firmware: Boolean = false) = onMain {
        writes.add(PendingWrite(bytes, firmware))
        drainWrites()
    }

    private val writeTimeout = Runnable { fail("Bluetooth write timed out") }

    /**
     * FIRMWARE is looked up on each write, while DATA comes from the value cached during
     * discovery. A missing target fails the link and drops the whole queue.
     */
    private fun drainWrites() {
        if (writing != null || writes.isEmpty()) return
        val transfer = writes.removeFirst()
        val peer = gatt
        val target = if (transfer.firmware) {
            peer?.getService(SERVICE)?.getCharacteristic(FIRMWARE)
        } else {
            dataCharacteristic
        }
        if (peer == null || target == null || !permitted()) {
            fail("Bluetooth disconnected before write")
            return
        }
        val type = if (transfer.firmware) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        // The write is marked in flight before it is issued, so no second write can start
        // alongside it.
        writing = transfer
        val requested = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            peer.writeCharacteristic(target, transfer.bytes, type) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                target.writeType = type
                target.value = transfer.bytes
                peer.writeCharacteristic(target)
            }
        }
        if (!requested) {
            fail("Bluetooth write was not accepted")
            return
        }
        // The 15-second watchdog starts only after the stack accepts the write, and
        // onCharacteristicWrite cancels it.
        handler.postDelayed(writeTimeout, 15_000)
    }

    /**
     * Drops only queued firmware chunks; a firmware write already in flight still completes.
     */
    fun clearFirmwareWrites() = onMain { writes.removeAll { it.firmware } }

    /**
     * Unlike disconnect(), this version runs on the main thread and is skipped after close().
     */
    fun requestDisconnect() = onMain { disconnect() }

    /**
     * disconnect() runs first, so the listener gets disconnected() before this message, and the
     * message replaces any status set there.
     */
    private fun fail(message: String) {
        disconnect()
        listener.status(message)
    }

    /**
     * gatt is cleared before close(), so callbacks from the old connection fail the identity
     * checks. The remote disconnect is attempted only with permission, but the local close always
     * happens.
     */
    fun disconnect() {
        waitingForBluetooth = false
        stopScanning()
        listener.busyChanged(false)
        handler.removeCallbacks(timeout)
        pendingBond = null
        val current = gatt
        gatt = null
        dataCharacteristic = null
        writes.clear()
        writing = null
        handler.removeCallbacks(writeTimeout)
        maximumWriteLength = 20
        if (permitted()) runCatching { current?.disconnect() }
        current?.close()
        listener.disconnected()
    }

    /**
     * closed blocks queued onMain work, and removeCallbacksAndMessages drops pending timeouts.
     * Call this at most once, since unregisterReceiver throws for a receiver that is no longer
     * registered.
     */
    override fun close() {
        disconnect()
        closed = true
        handler.removeCallbacksAndMessages(null)
        context.unregisterReceiver(bluetoothReceiver)
    }
}
