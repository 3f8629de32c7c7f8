/*
 * Drives a native core that takes string actions and returns JSON holding the next state and a
 * list of effects, and ties it to a Bluetooth link and a simulator link. After construction, every
 * core call runs on one single-thread worker through enqueue or the tick loop, and each result
 * goes through handle. handle publishes the response, copies the generation and review-demo flags
 * from the state, and carries out the effects in order: writes, firmware writes, downloads and
 * disconnects. Callbacks from both links feed data back into the core tagged with the current
 * generation. close stops queuing, cancels the scope and closes the core on the worker.
 */
package com.rennemex.victor

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.TimeZone
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class CompanionSessionOwner(
    private val application: Application,
    private val automaticSimulator: Boolean = SimulatorEnvironment.automatic,
) : AutoCloseable {
    /**
     * Set only by close; enqueue and the Bluetooth disconnect callback check it so no work is
     * queued after teardown. It is volatile because those callbacks can arrive on other threads.
     */
    @Volatile private var disposed = false

    /**
     * The SupervisorJob keeps one failed child, such as a download, from cancelling the tick loop
     * or other work launched here.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A single thread keeps core calls serial and lets the plain fields below, such as local and
     * foreground, be used without locks.
     */
    private val worker = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val core = NativeCore()
    /**
     * Latest core response; the initial value is computed synchronously on the thread that
     * constructs this object.
     */
    val response = MutableStateFlow(core.send("state"))
    val notice = MutableStateFlow<String?>(null)
    val connectionBusy = MutableStateFlow(false)
    val connectionStatus = MutableStateFlow("Waiting for Victor")
    /**
     * Copied from state.generation in handle and attached to incoming frames, write completions
     * and simulator messages. Responses whose error starts with "Stale " are dropped in send.
     */
    @Volatile private var generation = 0L
    var automaticSimulatorEnabled = true
        private set
    /**
     * True while the session came from the simulator; a Bluetooth disconnect is passed to the core
     * only when this is false.
     */
    private var local = false
    private var foreground = false
    private var simulatorPaused = false
    private var initialDiscoveryRequested = false
    /**
     * Time in elapsedRealtime milliseconds before which discovery is not retried. A simulator
     * disconnect at 10_000 sets 12_000, so the first tick at or after 12_000 may reconnect.
     */
    private var nextSimulatorAttempt = 0L
    /**
     * Read from the main thread by installFirmware and permissionDenied while written on the
     * worker.
     */
    @Volatile private var reviewDemo = false
    @Volatile private var uiContract = false

    val uiContractActive: Boolean
        get() = uiContract

    fun clearNotice() {
        notice.value = null
    }

    /**
     * Returns true once, and again only after endReviewDemo clears the flag. It is always false in
     * UI contract mode, in the review demo or when the simulator is automatic. A true result also
     * marks the connection as busy.
     */
    @MainThread
    fun claimInitialDiscovery(): Boolean {
        if (uiContract || reviewDemo || usesAutomaticSimulator || initialDiscoveryRequested) {
            return false
        }
        initialDiscoveryRequested = true
        permissionRequestStarted()
        return true
    }

    @MainThread
    fun permissionRequestStarted() {
        connectionBusy.value = true
    }

    val usesAutomaticSimulator: Boolean
        get() = automaticSimulator

    private var firmwareDownload: Job? = null
    private val ble = BleConnection(
        application,
        object : BleConnection.Listener {
            override fun busyChanged(busy: Boolean) {
                connectionBusy.value = busy
            }

            override fun status(message: String) {
                connectionStatus.value = message
            }

            // Opens a Bluetooth session in the core with the link's write length and the device
            // time zone, then asks it to load. This is skipped in UI contract mode and in the
            // review demo.
            override fun ready(maximumWriteLength: Int) {
                enqueue {
                    if (uiContract || reviewDemo) return@enqueue
                    local = false
                    handle(core.send("connect", fields = JSONObject()
                        .put("maximumWriteLength", maximumWriteLength)
                        .put("timeZone", TimeZone.getDefault().id)))
                    handle(core.send("load"))
                }
            }

            // The generation is read on the callback thread when the frame arrives, not later when
            // the worker processes it.
            override fun frame(bytes: ByteArray) {
                send("receiveFrame", bytes, JSONObject().put("generation", generation))
            }

            override fun writeComplete() {
                send("writeComplete", fields = JSONObject().put("generation", generation))
            }

            // The core is told only if the active session is not the simulator's, so a stray
            // Bluetooth disconnect cannot end a simulator session.
            override fun disconnected() {
                if (disposed) return
                enqueue {
                    if (!local && !reviewDemo) handle(core.send("disconnect"))
                }
            }
        })
    /**
     * Every callback carries the attempt number it belongs to; isCurrent discards callbacks from
     * attempts that were replaced.
     */
    private val simulator: SimulatorConnection = SimulatorConnection(object : SimulatorConnection.Listener {
        override fun ready(attempt: Long) {
            enqueue {
                if (uiContract || reviewDemo || !simulator.isCurrent(attempt)) return@enqueue
                local = true
                handle(core.send("connectSimulator", fields = JSONObject()
                    .put("timeZone", TimeZone.getDefault().id)))
                handle(core.send("load"))
            }
        }

        override fun message(bytes: ByteArray, attempt: Long) {
            enqueue {
                if (reviewDemo || !simulator.isCurrent(attempt)) return@enqueue
                handle(core.send("receiveMessage", bytes, JSONObject().put("generation", generation)))
            }
        }

        override fun disconnected(reason: String, attempt: Long) {
            enqueue {
                if (reviewDemo || !simulator.isCurrent(attempt)) return@enqueue
                connectionStatus.value =
                    if (usesAutomaticSimulator) SimulatorEnvironment.waiting else reason
                // Sets a two-second back-off before discoverSimulatorIfNeeded tries again.
                if (local) handle(core.send("disconnect"))
                nextSimulatorAttempt = SystemClock.elapsedRealtime() + 2_000
            }
        }
    })

    /**
     * Ticks the core once a second on the worker. preserveError keeps an earlier error visible
     * when the tick itself succeeds.
     */
    init {
        scope.launch(worker) {
            while (isActive) {
                delay(1_000)
                handle(core.send("tick"), preserveError = true)
                discoverSimulatorIfNeeded()
            }
        }
    }

    @MainThread
    fun enableUiContract() {
        uiContract = true
    }

    /**
     * A thrown error becomes a copy of the current response with ok set to false and the message
     * as error, so callers see failures without crashing the worker.
     */
    private fun enqueue(block: () -> Unit) {
        if (disposed) return
        scope.launch(worker) {
            try {
                block()
            } catch (error: Throwable) {
                response.value = JSONObject(response.value.toString())
                    .put("ok", false)
                    .put("error", error.message ?: "Operation failed")
            }
        }
    }

    /**
     * At most one callback runs, on the main thread, chosen by the ok field. A stale response
     * skips both callbacks and handle.
     */
    fun send(
        action: String,
        payload: ByteArray = byteArrayOf(),
        fields: JSONObject = JSONObject(),
        onSuccess: (() -> Unit)? = null,
        onFailure: (() -> Unit)? = null,
    ) {
        enqueue {
            val value = core.send(action, payload, fields)
            if (value.optString("error").startsWith("Stale ")) return@enqueue
            handle(value, preserveError = action == "interact" || action == "writeComplete")
            if (value.optBoolean("ok")) onSuccess?.let { scope.launch(Dispatchers.Main) { it() } }
            if (!value.optBoolean("ok")) onFailure?.let { scope.launch(Dispatchers.Main) { it() } }
        }
    }

    /**
     * With preserveError, an earlier failure outlives a success. If the previous response was
     * {ok:false, error:"X"} and the new one is {ok:true}, the published response becomes ok false
     * with error "X". Payloads are Base64 and unknown effect types are ignored.
     */
    @WorkerThread
    private fun handle(value: JSONObject, preserveError: Boolean = false) {
        if (preserveError && !response.value.optBoolean("ok") && value.optBoolean("ok")) {
            value.put("ok", false).put("error", response.value.optString("error"))
        }
        response.value = value
        value.optJSONObject("state")?.let {
            generation = it.optLong("generation")
            reviewDemo = it.optBoolean("reviewDemo")
        }
        val effects = value.optJSONArray("effects") ?: return
        for (i in 0 until effects.length()) {
            val effect = effects.getJSONObject(i)
            when (effect.getString("type")) {
                "write" -> ble.write(Base64.decode(effect.getString("payload"), Base64.DEFAULT))
                "firmwareWrite" -> ble.write(
                    Base64.decode(effect.getString("payload"), Base64.DEFAULT),
                    firmware = true
                )
                "clearFirmwareWrites" -> ble.clearFirmwareWrites()
                "applicationWrite" -> simulator.write(
                    Base64.decode(effect.getString("payload"), Base64.DEFAULT)
                )
                "download" -> download(effect)
                "disconnect" -> disconnectNow()
            }
        }
    }

    /**
     * Starts the OTA foreground service except in the review demo, then queues the install request
     * in the core.
     */
    fun installFirmware() {
        if (!reviewDemo) {
            ContextCompat.startForegroundService(
                application,
                Intent(application, OtaService::class.java)
            )
        }
        send("firmwareInstall")
    }

    /**
     * Any earlier download is cancelled first. The result returns to the core as downloadResult
     * with the effect's requestId and generation. On failure it carries an empty payload and an
     * error field.
     */
    @AnyThread
    private fun download(effect: JSONObject) {
        firmwareDownload?.cancel()
        // Fetches the firmware over HTTPS only, following at most six redirects and
        // stopping once the body exceeds the effect's size limit.
        firmwareDownload = scope.launch(Dispatchers.IO) {
            val fields = JSONObject()
                .put("requestId", effect.getString("requestId"))
                .put("generation", effect.getLong("generation"))
            val result = try {
                var url = URL(effect.getString("url"))
                var bytes: ByteArray? = null
                var redirects = 0
                // Each pass makes one request and counts toward the limit, so six requests are
                // made at most. Five redirects followed by a 2xx on the sixth succeed; a sixth
                // redirect leaves bytes null and ends in "Too many firmware redirects".
                while (bytes == null && redirects < 6) {
                    ensureActive()
                    if (url.protocol != "https") {
                        throw IllegalArgumentException("Firmware downloads require HTTPS")
                    }
                    val connection = (url.openConnection() as HttpsURLConnection)
                    try {
                        connection.connectTimeout = 15_000
                        connection.readTimeout = 30_000
                        // Redirects are followed by hand so that each hop is checked for HTTPS.
                        connection.instanceFollowRedirects = false
                        when (val status = connection.responseCode) {
                            in 300..399 -> {
                                val location = connection.getHeaderField("Location")
                                    ?: throw IllegalStateException("Firmware redirect has no destination")
                                // Resolves a relative Location header against the current URL.
                                url = URL(url, location)
                            }
                            in 200..299 -> {
                                val limit = effect.getInt("limit")
                                bytes = connection.inputStream.use { input ->
                                    val buffer = ByteArrayOutputStream()
                                    val chunk = ByteArray(8192)
                                    while (true) {
                                        ensureActive()
                                        val read = input.read(chunk)
                                        if (read < 0) break
                                        // The check runs before each write, so a body of exactly
                                        // the limit is accepted. With a limit of 10000, reads of
                                        // 8192 and then 1808 pass, while 8192 and then 1809 throw.
                                        if (buffer.size() + read > limit) {
                                            throw IllegalArgumentException(
                                                "Firmware download exceeds its size limit"
                                            )
                                        }
                                        buffer.write(chunk, 0, read)
                                    }
                                    buffer.toByteArray()
                                }
                            }
                            else -> throw IllegalArgumentException(
                                "Firmware download failed (HTTP $status)"
                            )
                        }
                    } finally {
                        connection.disconnect()
                    }
                    redirects += 1
                }
                bytes ?: throw IllegalStateException("Too many firmware redirects")
            } catch (error: Throwable) {
                fields.put("error", error.message ?: "Firmware download failed")
                ByteArray(0)
            }
            // A download that was cancelled, whether replaced or stopped by a disconnect, reports
            // nothing to the core.
            if (isActive) {
                send("downloadResult", result, fields)
            }
        }
    }

    /**
     * Sends the draft as UTF-8 JSON. accept runs on the main thread only when the result is ok and
     * its state holds editedRoutine.
     */
    fun transformDraft(draft: JSONObject, fields: JSONObject, accept: (JSONObject) -> Unit) {
        enqueue {
            val payload = draft.toString().toByteArray(Charsets.UTF_8)
            val value = core.send("editRoutineDraft", payload, fields)
            handle(value)
            if (value.optBoolean("ok")) {
                value.optJSONObject("state")
                    ?.optJSONObject("editedRoutine")
                    ?.let { edited ->
                        scope.launch(Dispatchers.Main) { accept(edited) }
                    }
            }
        }
    }

    /**
     * In automatic simulator mode this falls through to connectSimulator. Otherwise it drops any
     * simulator session before scanning over Bluetooth.
     */
    fun scan() {
        if (usesAutomaticSimulator) {
            connectSimulator()
            return
        }
        enqueue {
            if (uiContract || reviewDemo) return@enqueue
            local = false
            simulator.disconnect()
            ble.scan()
        }
    }

    fun connectSimulator() {
        // Connections are started by automatic discovery; this only queues an empty operation.
        enqueue { }
    }

    /**
     * Clears the pause left by disconnectNow or the review demo, so discovery can resume once the
     * app is visible.
     */
    fun foregroundStarted() {
        enqueue {
            foreground = true
            simulatorPaused = false
            discoverSimulatorIfNeeded()
        }
    }

    fun foregroundStopped() {
        enqueue {
            foreground = false
            // getJSONObject throws when the response has no state; enqueue turns that into an
            // error response.
            if (!response.value.getJSONObject("state").optBoolean("connected")) {
                simulator.disconnect()
            }
        }
    }

    @WorkerThread
    private fun discoverSimulatorIfNeeded() {
        // Connects only when all of these hold: automatic simulator mode is on and enabled, the
        // app is in the foreground and not paused, the core reports no connection, no attempt is
        // in progress, and the back-off time has passed.
        if (!uiContract && usesAutomaticSimulator && automaticSimulatorEnabled && foreground && !simulatorPaused &&
            !response.value.getJSONObject("state").optBoolean("connected") &&
            !simulator.isConnectingOrConnected &&
            SystemClock.elapsedRealtime() >= nextSimulatorAttempt
        ) {
            local = true
            connectionStatus.value = SimulatorEnvironment.waiting
            simulator.connect()
        }
    }

    /**
     * Disabling drops the current simulator session at once; enabling tries discovery at once
     * instead of waiting for the next tick.
     */
    internal fun setAutomaticSimulatorEnabled(enabled: Boolean) {
        enqueue {
            automaticSimulatorEnabled = enabled
            if (!enabled) {
                simulator.disconnect()
            } else {
                discoverSimulatorIfNeeded()
            }
        }
    }

    fun disconnect() {
        enqueue {
            disconnectNow()
        }
    }

    /**
     * Both links are torn down only when the core accepts the demo. handle runs afterwards, so the
     * state's reviewDemo flag, if present, overrides the flag set here.
     */
    fun beginReviewDemo() {
        enqueue {
            val value = core.send("beginReviewDemo")
            if (value.optBoolean("ok")) {
                reviewDemo = true
                firmwareDownload?.cancel()
                firmwareDownload = null
                local = false
                simulatorPaused = true
                simulator.disconnect()
                ble.requestDisconnect()
                connectionBusy.value = false
            }
            handle(value)
        }
    }

    fun endReviewDemo() {
        enqueue {
            if (reviewDemo) {
                // Lets claimInitialDiscovery grant a fresh discovery after the demo ends.
                initialDiscoveryRequested = false
                disconnectNow()
            }
        }
    }

    /**
     * Cancels any download, pauses the simulator until foregroundStarted, asks both links to drop,
     * and then tells the core.
     */
    @WorkerThread
    private fun disconnectNow() {
        firmwareDownload?.cancel()
        firmwareDownload = null
        simulatorPaused = true
        simulator.disconnect()
        ble.requestDisconnect()
        handle(core.send("disconnect"))
        connectionStatus.value = "Disconnected. Tap Try Again to reconnect."
    }

    @MainThread
    fun permissionDenied() {
        if (reviewDemo) return
        connectionBusy.value = false
        connectionStatus.value = "Bluetooth permission was denied. Tap Try Again to allow it."
    }

    /**
     * Reads at most 1 shl 22 = 4,194,304 bytes. The core migrates the backup, and the notice is
     * set only on success.
     */
    fun importBackup(uri: Uri) {
        enqueue {
            val bytes = application.contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    if (buffer.size() + count > (1 shl 22)) {
                        throw IllegalArgumentException("Backup exceeds 4 MiB")
                    }
                    buffer.write(chunk, 0, count)
                }
                buffer.toByteArray()
            } ?: throw IllegalStateException("Could not open backup")
            val value = core.send("migrateBackup", bytes)
            handle(value)
            if (value.optBoolean("ok")) notice.value = "Backup imported. Review it before restoring to Victor."
        }
    }

    /**
     * Writes the device document if the state has one and falls back to the imported backup. Mode
     * "wt" truncates an existing file, and the JSON is indented by two spaces.
     */
    fun exportBackup(uri: Uri) {
        enqueue {
            val state = response.value.optJSONObject("state")
                ?: throw IllegalStateException("No backup available")
            val document = state.optJSONObject("device")
                ?: state.optJSONObject("backup")
                ?: throw IllegalStateException("Load Victor or import a backup first")
            application.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                val bytes = document.toString(2).toByteArray(Charsets.UTF_8)
                output.write(bytes)
            } ?: throw IllegalStateException("Could not write backup")
            notice.value = "Backup exported"
        }
    }

    fun reset() {
        enqueue { handle(core.reset()) }
    }

    /**
     * disposed is set first so that link callbacks arriving during teardown are not queued.
     */
    override fun close() {
        disposed = true
        simulator.close()
        ble.close()
        // The scope is cancelled before the worker is closed, so no coroutine is still dispatched
        // onto a closed executor; core is closed on the worker, after the block it may be running.
        scope.cancel()
        worker.executor.execute(core::close)
        worker.close()
    }
}
