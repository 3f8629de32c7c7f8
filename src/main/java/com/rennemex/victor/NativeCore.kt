/*
 * Keeps one Victor session in memory and turns each action into a JSON answer carrying a state
 * snapshot and a list of effects for the caller to perform. NativeCore hands every action to a
 * CoreSession and swaps in a fresh one on reset. CoreSession dispatches in act, changes its own
 * fields, queues outgoing bytes and downloads as effects, and reads Victor's replies back through
 * frames and receive, matching them to open requests by number. Every change of link bumps a
 * generation that the caller passes back with later frames and results, so leftovers of an older
 * link are answered as stale. In the review demo, edits change a local sample document instead of
 * going to Victor.
 */
package com.rennemex.victor

import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * The app's core. It holds the session (the link, Victor's document, scans, Wi-Fi, backups, logs,
 * firmware) and answers every action with {ok, error, state, effects}.
 *
 * It speaks to Victor in JSON objects, one per message: a request carries "request" and "cmd", Victor's
 * reply repeats its number as "re" with "ok" and "error", and Victor's own news carries "event"; any
 * message may carry Victor's whole "document". Over Bluetooth a message is UTF-8 ending in a
 * newline, cut into frames of at most maximumWriteLength bytes ("write" effects, "receiveFrame");
 * over the simulator it is one whole message per "applicationWrite" / "receiveMessage".
 */
class NativeCore(
    // Where firmware releases are looked up; runs point the victor.releaseServer property at this
    // machine.
    private val releaseServer: String = System.getProperty("victor.releaseServer") ?: "https://releases.device-link.example",
) : AutoCloseable {
    /**
     * Replaced wholesale by reset; everything the app knows about Victor, the link and the logs
     * lives in this one object.
     */
    private var session = CoreSession(releaseServer, 0)

    /**
     * Delegates unchanged; the answer is always an object with ok, error, state and effects, built
     * by the session.
     */
    fun send(action: String, payload: ByteArray = byteArrayOf(), fields: JSONObject = JSONObject()): JSONObject =
        session.send(action, payload, fields)

    /** Starts a fresh session; its new generation resets the screen's navigation. */
    fun reset(): JSONObject {
        // The new session starts one generation past the old one, so frames, completions and
        // downloads still carrying the old number are answered as stale. Logs, the imported backup
        // and request numbering start over, because none of them survive the swap.
        session = CoreSession(releaseServer, session.generation + 1)
        // Answers with the fresh session's state, so the caller gets a screen snapshot straight
        // away without sending another action.
        return session.send("state", byteArrayOf(), JSONObject())
    }

    /**
     * The session holds only in-memory objects and opens nothing, so closing has nothing to
     * release.
     */
    override fun close() {}
}

/**
 * The only exception that send turns into an answer's error. Any other exception, such as a
 * JSONException from a malformed payload, leaves send uncaught.
 */
private class Refusal(message: String) : Exception(message)

/**
 * Returns Nothing, so it can end an elvis expression, as in device ?: refuse(...), and the
 * compiler knows the value that follows is not null.
 */
private fun refuse(message: String): Nothing = throw Refusal(message)

/**
 * Holds the state of one session and is used only through send. The generation is var because
 * clearLink raises it on every connect, disconnect and demo start.
 */
private class CoreSession(private val releaseServer: String, var generation: Long) {
    private var connected = false
    private var reviewDemo = false
    private var simulator = false
    /**
     * Size cap for each outgoing Bluetooth frame and firmware chunk; begin sets it from the
     * caller's value and never lets it go below 1.
     */
    private var maximumWriteLength = 20
    /**
     * The phone's time zone given at connect; adopt compares it with Victor's to raise the clock
     * notice. An empty value never raises one.
     */
    private var phoneZone = ""
    private var status = ""
    private var device: JSONObject? = null
    private var editedRoutine: JSONObject? = null
    private var scanActive = false
    private var scanResult: JSONObject? = null
    /**
     * The idle countdown in seconds; -1 means no countdown, and state then reports null. The
     * countdown starts only when a load reply arrives, and each interact action restarts it.
     */
    private var idleSeconds = -1
    private var activeRoutine: JSONObject? = null
    private var clockNotice: JSONObject? = null
    /**
     * Set once the user dismisses the clock notice, so later documents do not raise it again on
     * this link.
     */
    private var clockKept = false
    private var disconnectNotice = ""
    private var wifiBusy = false
    private var wifiResult: JSONObject? = null
    private var wifiSaved = ""
    private var wifiFailure: String? = null
    /**
     * The SSID and password of the last verified save, kept so saveAnyway can send them again
     * without verification after Victor reports a reason.
     */
    private var wifiPending: JSONObject? = null
    private var backup: JSONObject? = null
    /**
     * Notes from the last backup import; each import replaces them.
     */
    private var warnings = JSONArray()
    private val logs = ArrayDeque<String>()
    private val logDetails = ArrayDeque<JSONObject>()
    /**
     * How many of Victor's log lines have already been copied into logs, so each adopted document
     * adds only the new ones.
     */
    private var deviceLogsSeen = 0
    private var firmwareAsset: JSONObject? = null
    private var firmware = JSONObject()
    /**
     * Shared counter for request numbers and download ids; clearLink leaves it alone, so numbers
     * are not reused within a session.
     */
    private var nextRequest = 1L
    /**
     * Open requests by number, so a reply's "re" can be matched to the command that asked for it.
     */
    private val pending = mutableMapOf<Long, String>()
    /**
     * Download ids mapped to their purpose, "check" or "firmware"; a result whose id is missing
     * here is refused as stale.
     */
    private val downloads = mutableMapOf<String, String>()
    /**
     * Bytes received after the last newline, waiting for the rest of their message.
     */
    private val inbound = ByteArrayOutputStream()
    /**
     * Error from a reply Victor refused during this action; send reports it even though the action
     * itself did not throw.
     */
    private var replyError: String? = null

    /**
     * Runs one action and wraps the outcome. A Refusal gives ok false with its message. Otherwise
     * the action completes, and a reply Victor refused along the way still gives ok false through
     * replyError.
     */
    fun send(action: String, payload: ByteArray, fields: JSONObject): JSONObject {
        // Frames, completions and downloads of an older connection are answered "Stale ...", which
        // the owner drops without touching the screen.
        if (fields.has("generation") && fields.optLong("generation") != generation) {
            // The stale answer has no state or effects, and nothing in the session changes.
            return JSONObject().put("ok", false).put("error", "Stale $action from generation ${fields.optLong("generation")}")
        }
        val effects = JSONArray()
        // Cleared on each call, so a refusal from an earlier action is never reported again.
        replyError = null
        val error = try {
            act(action, payload, fields, effects)
            replyError
        } catch (refusal: Refusal) {
            refusal.message
        }
        // The state is a snapshot, so later changes here never reach an answer already handed out.
        return JSONObject().put("ok", error == null).put("error", error ?: "")
            .put("state", JSONObject(state().toString())).put("effects", effects)
    }

    /**
     * Maps action names to handlers. Every handler that needs Victor refuses before changing any
     * field, so a refused action leaves the session as it was.
     */
    private fun act(action: String, payload: ByteArray, fields: JSONObject, effects: JSONArray) {
        when (action) {
            "state", "writeComplete" -> Unit
            "tick" -> tick(effects)
            "connect" -> begin(false, fields)
            "connectSimulator" -> begin(true, fields)
            "load" -> { requireConnected(); request("load", JSONObject(), effects) }
            "receiveFrame" -> frames(payload, effects)
            "receiveMessage" -> receive(JSONObject(String(payload, Charsets.UTF_8)), effects)
            "disconnect" -> end()
            "beginReviewDemo" -> demo()
            "editRoutineDraft" -> editedRoutine = transformDraft(JSONObject(String(payload, Charsets.UTF_8)), fields)
            "interact" -> if (connected && !reviewDemo && device != null) idleSeconds = idleTimeout()
            "saveRoutine", "saveTag", "saveSchedule" -> save(action.removePrefix("save"), JSONObject(String(payload, Charsets.UTF_8)), effects)
            "deleteRoutine", "deleteTag", "deleteSchedule" -> delete(action.removePrefix("delete"), fields.optLong("id"), effects)
            "triggerRoutine" -> deviceCommand("triggerRoutine", JSONObject().put("id", fields.optLong("id")), effects, "Starting routines requires a connected Victor.")
            "stopRoutine" -> deviceCommand("stopRoutine", JSONObject(), effects, "No routine runs in the demo.")
            "scanTag" -> {
                // Runs first, so a refusal, when not connected or in the demo, leaves the scan
                // flags untouched.
                deviceCommand("scanTag", JSONObject(), effects, "Scanning physical tags requires Victor.")
                scanActive = true
                scanResult = null
                status = "Hold the tag near Victor’s reader."
            }
            "cancelScan" -> {
                // A cancel is sent to Victor only when a real scan is running; the local flag and
                // status are reset either way.
                if (scanActive && !reviewDemo) request("cancelScan", JSONObject(), effects)
                scanActive = false
                status = "Scan canceled."
            }
            "startKillSwitchBind" -> {
                // Victor's answer arrives later as a killSwitch event, which receive turns into
                // the status line.
                deviceCommand("bindKillSwitch", JSONObject(), effects, "Kill-Switch changes need a connected Victor.")
                status = "Hold the new Kill-Switch tag near Victor."
            }
            "settings" -> changeSettings(fields, effects)
            "standbyMode" -> changeSettings(JSONObject().put("standbyMode", fields.optBoolean("standbyMode")), effects)
            "clock" -> setClock(fields.optString("timeZone"), effects)
            "dismissClockNotice" -> { clockKept = true; clockNotice = null }
            "wifi" -> wifi(fields, effects)
            "startRecovery" -> deviceCommand("startRecovery", JSONObject(), effects, "Recovery needs a connected Victor.")
            "clearLogs" -> { logs.clear(); logDetails.clear() }
            "migrateBackup" -> migrateBackup(payload)
            "restore" -> restore(effects)
            "firmwareCheck" -> checkFirmware(fields.optString("appVersion"), effects)
            "downloadResult" -> downloaded(payload, fields, effects)
            "firmwareInstall" -> installFirmware(effects)
            "firmwareCancel" -> cancelFirmware(effects)
            else -> refuse("Unknown action: $action")
        }
    }

    /**
     * Built fresh on each call. The logs are copied into new arrays, and org.json leaves out keys
     * put with null, so idleSeconds is absent while no countdown runs. wifiConfirmation is true
     * exactly while a Wi-Fi failure reason is waiting for the user.
     */
    private fun state(): JSONObject = JSONObject()
        .put("generation", generation)
        .put("connected", connected)
        .put("reviewDemo", reviewDemo)
        .put("simulator", simulator)
        .put("status", status)
        .put("device", device)
        .put("capabilities", capabilities())
        .put("editedRoutine", editedRoutine)
        .put("scanActive", scanActive)
        .put("scanResult", scanResult)
        .put("idleSeconds", if (idleSeconds >= 0) idleSeconds else null)
        .put("activeRoutine", activeRoutine)
        .put("clockNotice", clockNotice)
        .put("disconnectNotice", disconnectNotice)
        .put("wifiBusy", wifiBusy)
        .put("wifiResult", wifiResult)
        .put("wifiSaved", wifiSaved)
        .put("wifiFailure", wifiFailure)
        .put("wifiConfirmation", wifiFailure != null)
        .put("backup", backup)
        .put("warnings", warnings)
        .put("logs", JSONArray(logs))
        .put("logDetails", JSONArray(logDetails))
        .put("firmware", firmware)
        .put("firmwareAsset", firmwareAsset)

    // Firmware goes only over Bluetooth, so a simulator link never offers it.
    private fun capabilities(): JSONObject {
        // The reported capabilities are copied, so turning ota off for the simulator never alters
        // Victor's document. With no document the result is empty, and every capability reads as
        // false.
        val reported = device?.optJSONObject("capabilities")?.let { JSONObject(it.toString()) } ?: return JSONObject()
        if (simulator) reported.put("ota", false)
        return reported
    }

    private fun log(line: String) {
        // Keeps only the newest 500 lines, dropping the oldest first.
        logs.addLast(line)
        while (logs.size > 500) logs.removeFirst()
    }

    private fun detail(message: String) {
        // The message trace keeps only its newest 200 entries.
        logDetails.addLast(JSONObject().put("message", message))
        while (logDetails.size > 200) logDetails.removeFirst()
    }

    private fun requireConnected() {
        if (!connected) refuse("Victor is not connected.")
    }

    /**
     * Falls back to 300 seconds when there is no document or it has no idleTimeoutSeconds.
     */
    private fun idleTimeout() = device?.optInt("idleTimeoutSeconds", 300) ?: 300

    // ---- the link

    private fun begin(simulatorLink: Boolean, fields: JSONObject) {
        // Clears any earlier link first, which also starts a new generation. The caller then sends
        // load, which requireConnected now allows.
        clearLink()
        connected = true
        simulator = simulatorLink
        // A missing value gives 20; zero or a negative value becomes 1, so chunks always advances.
        maximumWriteLength = fields.optInt("maximumWriteLength", 20).coerceAtLeast(1)
        phoneZone = fields.optString("timeZone")
        status = "Loading Victor…"
        log(if (simulatorLink) "Connected to Victor Simulator" else "Connected to Victor over Bluetooth")
    }

    private fun end() {
        // Disconnecting twice does nothing the second time, so an idle disconnect effect that
        // arrives after a manual one is harmless.
        if (!connected) return
        // A link dropped by the idle countdown says why on the connection panel.
        val notice = if (idleSeconds == 0) "Disconnected after ${idleTimeout()} s without activity." else ""
        log(if (reviewDemo) "Review demo ended" else "Disconnected")
        clearLink()
        // Set after clearLink, which would otherwise blank it.
        disconnectNotice = notice
    }

    // A new link, or none, starts a new generation; logs, what has been seen of Victor's log and
    // an imported backup stay with the session.
    private fun clearLink() {
        // Raising the generation makes every download effect and completion still out for the old
        // link come back stale. phoneZone and maximumWriteLength are not reset here; begin sets
        // them again.
        generation += 1
        connected = false; reviewDemo = false; simulator = false; status = ""; device = null
        editedRoutine = null; scanActive = false; scanResult = null; idleSeconds = -1; activeRoutine = null
        clockNotice = null; clockKept = false; disconnectNotice = ""; wifiBusy = false; wifiResult = null
        wifiSaved = ""; wifiFailure = null; wifiPending = null; firmwareAsset = null
        firmware = JSONObject(); pending.clear(); downloads.clear(); inbound.reset()
    }

    private fun tick(effects: JSONArray) {
        // A firmware install under way is activity, so the countdown waits for it.
        if (!connected || reviewDemo || device == null || idleSeconds <= 0 || firmware.optBoolean("active")) return
        idleSeconds -= 1
        // Emitted once, on the step from 1 to 0; the caller is expected to answer it with a
        // disconnect action, and end then shows the idle notice.
        if (idleSeconds == 0) effects.put(JSONObject().put("type", "disconnect"))
    }

    private fun request(command: String, arguments: JSONObject, effects: JSONArray) {
        // Example: the first request of a session gets number 1 and is stored as pending[1] =
        // "load" until a reply with "re": 1 arrives.
        val id = nextRequest++
        pending[id] = command
        // The arguments are copied, so adding request and cmd never changes the caller's object.
        val message = JSONObject(arguments.toString()).put("request", id).put("cmd", command)
        detail("→ $command #$id")
        val bytes = message.toString().toByteArray(Charsets.UTF_8)
        // The simulator takes whole messages without a newline. Bluetooth gets the message plus a
        // newline, cut into frames: a 45-byte message becomes 46 bytes, sent as frames of 20, 20
        // and 6 at the default limit.
        if (simulator) effects.put(effect("applicationWrite", bytes))
        else chunks(bytes + '\n'.code.toByte(), maximumWriteLength).forEach { effects.put(effect("write", it)) }
    }

    /**
     * The caller gets the bytes as Base64 without line breaks, so the payload stays a single JSON
     * string.
     */
    private fun effect(type: String, bytes: ByteArray) =
        JSONObject().put("type", type).put("payload", Base64.encodeToString(bytes, Base64.NO_WRAP))

    /**
     * Slices start at 0, size, 2×size and so on, and the last slice is shorter when the length is
     * not a multiple. Empty input gives no slices.
     */
    private fun chunks(bytes: ByteArray, size: Int): List<ByteArray> =
        (bytes.indices step size).map { bytes.copyOfRange(it, minOf(bytes.size, it + size)) }

    // Frames may end inside a message or hold the end of one and the start of the next; only
    // complete lines are read.
    private fun frames(payload: ByteArray, effects: JSONArray) {
        // Appends the new frame to the leftover bytes, then scans the whole buffer for newlines.
        inbound.write(payload)
        val data = inbound.toByteArray()
        var start = 0
        for (index in data.indices) {
            if (data[index] == '\n'.code.toByte()) {
                // Example: a leftover {"re":3 followed by the frame ,"ok":true}\n{"ev reads one
                // message and keeps {"ev for the next frame.
                receive(JSONObject(String(data, start, index - start, Charsets.UTF_8)), effects)
                start = index + 1
            }
        }
        // Only the bytes after the last newline are kept; with no newline at all, the whole buffer
        // is kept.
        inbound.reset()
        inbound.write(data, start, data.size - start)
    }

    private fun receive(message: JSONObject, effects: JSONArray) {
        // A reply to an unknown number is still treated as a reply, named "reply". A message
        // without "re" gets an empty name, marking it as an event or a bare document.
        val command = if (message.has("re")) pending.remove(message.optLong("re")) ?: "reply" else ""
        detail(if (command.isEmpty()) "← ${message.optString("event").ifEmpty { "document" }}" else "← $command #${message.optLong("re")} ${if (message.optBoolean("ok")) "ok" else message.optString("error")}")
        // A document is adopted whether or not the reply was ok, so a refused request still
        // refreshes the screen.
        message.optJSONObject("document")?.let(::adopt)
        // Only a message that carries the key changes the active routine, and a null value there
        // clears it.
        if (message.has("activeRoutine")) activeRoutine = message.optJSONObject("activeRoutine")
        when (message.optString("event")) {
            "scan" -> {
                scanActive = false
                scanResult = JSONObject().put("uid", message.optString("uid"))
                status = "Read tag ${message.optString("uid")}."
            }
            "killSwitch" -> status = "Kill-Switch bound to ${message.optString("uid")}."
            "firmware" -> firmwareProgress(message)
        }
        // Events and bare documents end here; only replies go on to the ok check.
        if (command.isEmpty()) return
        if (!message.optBoolean("ok")) {
            // The error becomes this action's error through replyError. When Victor gives no text,
            // the command name fills it.
            replyError = message.optString("error").ifEmpty { "Victor refused $command" }
            if (command == "wifi") { wifiBusy = false; wifiPending = null }
            // A refused firmwareBegin ends the install, and Victor's reason becomes the panel's
            // message.
            if (command == "firmwareBegin") firmware = firmwareIdle(replyError)
            return
        }
        when (command) {
            "load" -> {
                status = if (simulator) "Connected to Victor Simulator" else "Connected to Victor"
                // The idle countdown begins only once Victor's document has loaded.
                idleSeconds = idleTimeout()
                log("Victor loaded")
            }
            "wifi" -> wifiReply(message)
        }
    }

    // Victor's document replaces the one shown; its new log lines join the session's log.
    private fun adopt(document: JSONObject) {
        // Replaces the previous document outright; no fields are merged.
        device = document
        val lines = document.array("logs")
        if (lines.length() < deviceLogsSeen) deviceLogsSeen = 0
        for (index in deviceLogsSeen until lines.length()) log(lines.optString(index))
        deviceLogsSeen = lines.length()
        val zone = document.optString("timeZone")
        // Recomputed with every document, so the notice clears itself once the zones match, and
        // stays away after the user has dismissed it.
        clockNotice = if (!clockKept && zone.isNotEmpty() && phoneZone.isNotEmpty() && zone != phoneZone) {
            JSONObject().put("device", zone).put("phone", phoneZone)
        } else null
        // An offered update disappears once Victor reports that version as installed.
        if (firmwareAsset?.optString("version") == document.optString("firmwareVersion")) firmwareAsset = null
    }

    // In the demo a command that needs Victor is refused with the screen's own words.
    private fun deviceCommand(command: String, arguments: JSONObject, effects: JSONArray, demoRefusal: String) {
        // Refusing before request keeps a refused command from taking a request number or leaving
        // an open entry in pending.
        requireConnected()
        if (reviewDemo) refuse(demoRefusal)
        request(command, arguments, effects)
    }

    // ---- the review demo

    private fun demo() {
        // The demo is a link of its own: the generation moves on and no bytes are ever sent.
        // idleSeconds stays -1, so the demo never times out.
        clearLink()
        connected = true
        reviewDemo = true
        status = "Sample session"
        // Set directly rather than through adopt, so the demo never raises a clock notice or
        // copies device log lines.
        device = sampleDocument()
        log("Review demo started")
    }

    private fun sampleDocument(): JSONObject {
        // Top-level steps have parentId 0; steps inside a group carry the group's id as parentId.
        fun step(id: Long, parent: Long, position: Int, tag: Long, seconds: Int, instruction: String) = JSONObject()
            .put("id", id).put("parentId", parent).put("position", position).put("tagId", tag).put("seconds", seconds).put("instruction", instruction)
        // The Stretch and Drink water steps sit in group 3 at positions 0 and 1, while Brush teeth
        // and the group share the top-level order at positions 0 and 1.
        val morning = JSONObject().put("id", 1).put("label", "Morning routine").put("startTagIds", JSONArray().put(1))
            .put("steps", JSONArray().put(step(1, 0, 0, 2, 120, "Brush teeth")).put(step(2, 3, 0, 3, 300, "Stretch")).put(step(4, 3, 1, 2, 60, "Drink water")))
            .put("groups", JSONArray().put(JSONObject().put("id", 3).put("label", "Warm-up").put("mode", "timebox").put("timeLimitSeconds", 600).put("position", 1)))
        val evening = JSONObject().put("id", 2).put("label", "Evening wind-down").put("startTagIds", JSONArray())
            .put("steps", JSONArray().put(step(1, 0, 0, 3, 900, "Read"))).put("groups", JSONArray())
        fun tag(id: Long, name: String, uid: String) = JSONObject().put("id", id).put("name", name).put("uid", uid)
        fun network(ssid: String, security: String, status: String, supported: Int) =
            JSONObject().put("ssid", ssid).put("security", security).put("status", status).put("supported", supported)
        // The sample reports ota false, so firmware actions are refused in the demo.
        return JSONObject()
            .put("name", "Victor (sample)")
            .put("version", "2.4.0")
            .put("firmwareVersion", "2.4.0")
            .put("hardwareTarget", "victor-v2")
            .put("timeZone", java.util.TimeZone.getDefault().id)
            .put("routines", JSONArray().put(morning).put(evening))
            .put("tags", JSONArray().put(tag(1, "Bedroom door", "04:A2:19:7C")).put(tag(2, "Bathroom", "04:11:22:33")).put(tag(3, "Desk", "04:44:55:66")))
            .put("schedules", JSONArray()
                .put(JSONObject().put("id", 1).put("routineId", 1).put("type", "recurring").put("hour", 7).put("minute", 0).put("days", 62).put("enabled", 1))
                .put(JSONObject().put("id", 2).put("routineId", 2).put("type", "recurring").put("hour", 21).put("minute", 30).put("days", 0).put("enabled", 0)))
            .put("settings", JSONObject().put("killSwitchUid", "").put("touchWake", true).put("buttonLock", false).put("standbyMode", false))
            .put("wifi", JSONObject().put("capacity", 5).put("credentials", JSONArray()
                .put(network("Home", "WPA2", "connected", 1)).put(network("Office", "WPA2-Enterprise", "saved", 0))))
            .put("capabilities", JSONObject().put("groups", true).put("startTags", true).put("killSwitch", true).put("wifi", true).put("ota", false))
    }

    // ---- routines, tags and schedules

    private fun save(kind: String, value: JSONObject, effects: JSONArray) {
        // Checks run in every mode, so the demo refuses the same input that a real Victor session
        // would.
        requireConnected()
        val document = device ?: refuse("Victor is still loading.")
        when (kind) {
            "Routine" -> if (value.optString("label").isBlank()) refuse("A routine needs a name.")
            "Tag" -> {
                if (value.optString("name").isBlank() || value.optString("uid").isBlank()) refuse("A tag needs a name and a UID.")
                // A UID may be saved again under the same id; only another tag holding that UID is
                // refused.
                document.array("tags").objects().firstOrNull { it.optString("uid") == value.optString("uid") && it.optLong("id") != value.optLong("id") }
                    ?.let { refuse("${it.optString("name")} already uses UID ${value.optString("uid")}.") }
            }
            else -> if (document.array("routines").objects().none { it.optLong("id") == value.optLong("routineId") }) refuse("Choose a routine for this schedule.")
        }
        // With Victor connected nothing changes locally; the saved item shows once Victor sends
        // its document. kind.lowercase() names the argument, for example {"tag": {...}}.
        if (!reviewDemo) return request("save$kind", JSONObject().put(kind.lowercase(), value), effects)
        val list = document.array(listKey(kind))
        // Id 0 marks a new item, which gets one past the largest id in its list. Example: tags 1,
        // 2, 3 give the new tag id 4.
        if (value.optLong("id") == 0L) value.put("id", (list.objects().maxOfOrNull { it.optLong("id") } ?: 0L) + 1)
        val at = list.objects().indexOfFirst { it.optLong("id") == value.optLong("id") }
        // An existing id replaces its item in place and keeps its order; a new one is appended.
        if (at >= 0) list.put(at, value) else list.put(value)
    }

    private fun delete(kind: String, id: Long, effects: JSONArray) {
        requireConnected()
        val document = device ?: refuse("Victor is still loading.")
        // Outside the demo the deletion waits for Victor's next document, as with save.
        if (!reviewDemo) return request("delete$kind", JSONObject().put("id", id), effects)
        removeWhere(document, listKey(kind)) { it.optLong("id") == id }
        // A routine takes its schedules with it; a deleted tag no longer starts any routine.
        if (kind == "Routine") removeWhere(document, "schedules") { it.optLong("routineId") == id }
        if (kind == "Tag") for (routine in document.array("routines").objects()) {
            // The tag's id is removed from every routine's start tags, so no routine keeps
            // pointing at it.
            routine.put("startTagIds", JSONArray(routine.array("startTagIds").longs().filter { it != id }))
        }
    }

    private fun listKey(kind: String) = when (kind) { "Routine" -> "routines"; "Tag" -> "tags"; else -> "schedules" }

    /**
     * The matching items are removed by putting a new array under the key.
     */
    private fun removeWhere(document: JSONObject, key: String, predicate: (JSONObject) -> Boolean) {
        document.put(key, JSONArray(document.array(key).objects().filterNot(predicate)))
    }

    // ---- settings and clock

    private fun changeSettings(changes: JSONObject, effects: JSONArray) {
        requireConnected()
        val document = device ?: refuse("Victor is still loading.")
        // Only the changed keys are sent, nested under "settings".
        if (!reviewDemo) return request("settings", JSONObject().put("settings", changes), effects)
        val settings = document.optJSONObject("settings") ?: JSONObject().also { document.put("settings", it) }
        // The demo merges the changes key by key, so settings the change does not name keep their
        // values.
        for (key in changes.keys()) settings.put(key, changes.get(key))
    }

    private fun setClock(zone: String, effects: JSONArray) {
        requireConnected()
        // On a real link the zone reaches the screen through Victor's next document, where adopt
        // also clears the notice if the zones now match.
        if (!reviewDemo) return request("clock", JSONObject().put("timeZone", zone), effects)
        device?.put("timeZone", zone)
        clockNotice = null
    }

    // ---- Wi-Fi

    private fun wifi(fields: JSONObject, effects: JSONArray) {
        requireConnected()
        val operation = fields.optString("operation")
        // Dismiss works in the demo and without a pending save; it only clears the local Wi-Fi
        // flow.
        if (operation == "dismiss") {
            wifiFailure = null
            wifiPending = null
            wifiBusy = false
            return
        }
        if (reviewDemo) refuse("Wi-Fi changes require a connected Victor.")
        val wifi = device?.optJSONObject("wifi") ?: JSONObject()
        val arguments = JSONObject().put("operation", operation)
        when (operation) {
            "scan", "check_saved" -> Unit
            "save" -> {
                val ssid = fields.optString("ssid").trim()
                if (ssid.isEmpty()) refuse("Enter the network name.")
                val saved = wifi.array("credentials").objects()
                // Updating a saved SSID is always allowed; a new one is refused once the list is
                // full. Example: with capacity 5 and five saved, "Home" can be saved again but a
                // sixth name cannot.
                if (saved.none { it.optString("ssid") == ssid } && saved.size >= wifi.optInt("capacity")) {
                    refuse("Victor stores at most ${wifi.optInt("capacity")} networks.")
                }
                // The credentials are kept for saveAnyway, and the last saved name is cleared
                // until Victor confirms.
                wifiPending = JSONObject().put("ssid", ssid).put("password", fields.optString("password"))
                wifiSaved = ""
                arguments.put("ssid", ssid).put("password", fields.optString("password")).put("timeZone", fields.optString("timeZone")).put("verify", true)
            }
            "saveAnyway" -> {
                // Needs a verified save that Victor refused with a reason; the same SSID and
                // password are sent again as a save with verify false.
                val credential = wifiPending ?: refuse("Nothing is waiting to be saved.")
                wifiFailure = null
                arguments.put("operation", "save").put("ssid", credential.optString("ssid")).put("password", credential.optString("password")).put("verify", false)
            }
            "remove" -> arguments.put("ssid", fields.optString("ssid"))
            else -> refuse("Unknown Wi-Fi operation: $operation")
        }
        // Busy stays set until a reply arrives; receive clears it on a refusal and wifiReply on
        // success.
        wifiBusy = true
        request("wifi", arguments, effects)
    }

    private fun wifiReply(message: JSONObject) {
        wifiBusy = false
        // The order of checks decides: a reply with networks is a scan even if it carries other
        // keys, and only a reply without saved is checked for a reason.
        when {
            message.has("networks") -> wifiResult = JSONObject().put("stage", "scan").put("networks", message.optJSONArray("networks"))
                .put("message", "${message.array("networks").length()} networks nearby")
            message.optBoolean("saved") -> {
                wifiSaved = message.optString("ssid")
                wifiPending = null
                wifiFailure = null
                wifiResult = JSONObject().put("stage", "saved").put("message", "Saved ${message.optString("ssid")}.")
            }
            // The reason does not end the flow; it waits in wifiFailure until the user chooses
            // saveAnyway or dismiss.
            message.has("reason") -> wifiFailure = message.optString("reason")
            message.has("checked") -> wifiResult = JSONObject().put("stage", "check_saved").put("message", "Checked ${message.optInt("checked")} saved networks.")
            else -> wifiResult = JSONObject().put("stage", "done").put("message", message.optString("message"))
        }
    }

    // ---- backups

    private fun migrateBackup(payload: ByteArray) {
        // Works without a link; the import is kept until a restore sends it.
        val source = try {
            JSONObject(String(payload, Charsets.UTF_8))
        } catch (_: JSONException) {
            refuse("This file is not a Victor backup.")
        }
        // A file with none of routines, tags and schedules is refused.
        if (listOf("routines", "tags", "schedules").none(source::has)) refuse("This file is not a Victor backup.")
        // Each list holds objects only; anything else is not a backup this app wrote.
        if (listOf("routines", "tags", "schedules").any { key -> source.array(key).let { list -> (0 until list.length()).any { list.opt(it) !is JSONObject } } }) refuse("This file is not a Victor backup.")
        val notes = JSONArray()
        val routines = source.array("routines").objects()
        // Schedules are matched against these routine ids; the routines themselves are kept as
        // they are.
        val routineIds = routines.map { it.optLong("id") }.toSet()
        // Schedules are kept only with their routine.
        val schedules = source.array("schedules").objects().filter { schedule ->
            (schedule.optLong("routineId") in routineIds).also { kept ->
                if (!kept) notes.put("Schedule ${schedule.optLong("id")} belongs to no routine in the backup and is left out.")
            }
        }
        // Only settings that describe routines' behaviour are restored; what is tied to this
        // Victor's hardware or people stays as it is.
        val settings = JSONObject()
        // Every key is looked at, so each setting the app does not restore leaves a note, except
        // standbyMode, which is dropped silently.
        val sourceSettings = source.optJSONObject("settings") ?: JSONObject()
        for (key in sourceSettings.keys()) {
            when (key) {
                "buttonLock" -> settings.put(key, sourceSettings.get(key))
                "killSwitchUid" -> if (sourceSettings.optString(key).isNotEmpty()) notes.put("The Kill-Switch is not restored.")
                "touchWake" -> notes.put("Touch-wake is not restored.")
                "creationMode" -> notes.put("Creation mode is not restored.")
                "standbyMode" -> Unit
                else -> notes.put("Setting $key is not supported and is left out.")
            }
        }
        if (source.array("wifi").length() > 0 || source.optJSONObject("wifi") != null) notes.put("Wi-Fi networks are not restored.")
        if (source.has("bluetooth")) notes.put("Bluetooth pairings are not restored.")
        if (source.array("logs").length() > 0) notes.put("Logs are not restored.")
        // backup and warnings are assigned only after every check has passed, so a refused file
        // leaves the previous import and its notes in place.
        backup = JSONObject()
            .put("version", source.optString("version"))
            .put("routines", JSONArray(routines))
            .put("schedules", JSONArray(schedules))
            .put("tags", source.array("tags"))
            .put("settings", settings)
        warnings = notes
    }

    private fun restore(effects: JSONArray) {
        requireConnected()
        val chosen = backup ?: refuse("Import a backup first.")
        val document = device ?: refuse("Victor is still loading.")
        if (!reviewDemo) return request("restore", JSONObject().put("backup", chosen), effects)
        // Each list is copied through its text, so later demo edits never change the imported
        // backup, and a second restore starts from the same data.
        for (key in listOf("routines", "schedules", "tags")) document.put(key, JSONArray(chosen.array(key).toString()))
        val settings = document.optJSONObject("settings") ?: JSONObject().also { document.put("settings", it) }
        val restored = chosen.optJSONObject("settings") ?: JSONObject()
        // Only the settings kept at import are merged; the demo's other settings stay.
        for (key in restored.keys()) settings.put(key, restored.get(key))
        log("Backup imported into the demo")
    }

    // ---- firmware

    private fun checkFirmware(appVersion: String, effects: JSONArray) {
        requireConnected()
        val document = device ?: refuse("Victor is still loading.")
        // capabilities() is false for the simulator and for a missing document, so those links are
        // refused here.
        if (!capabilities().optBoolean("ota")) refuse("This Victor cannot install updates from the app.")
        // Replaces any earlier firmware state with an idle panel that shows the check is running.
        firmware = firmwareIdle("Checking for updates…")
        // The release description is capped at 64 KiB; the download result comes back through
        // downloadResult with purpose "check".
        download("check", "$releaseServer/victor/${document.optString("hardwareTarget")}/latest.json?app=$appVersion", 64 * 1024, effects)
    }

    private fun download(purpose: String, url: String, limit: Int, effects: JSONArray) {
        // Ids draw on the same counter as requests, for example "check-7", so no two downloads in
        // a session share an id.
        val requestId = "$purpose-${nextRequest++}"
        downloads[requestId] = purpose
        // The effect carries the current generation; when the caller passes it back, send answers
        // results from an older link as stale.
        effects.put(JSONObject().put("type", "download").put("url", url).put("requestId", requestId).put("generation", generation).put("limit", limit))
    }

    private fun installFirmware(effects: JSONArray) {
        requireConnected()
        val asset = firmwareAsset ?: refuse("Check for an update first.")
        if (!capabilities().optBoolean("ota")) refuse("This Victor cannot install updates from the app.")
        // active true pauses the idle countdown for the whole install.
        firmware = JSONObject().put("active", true).put("progress", 0.0).put("bytesTransferred", 0)
            .put("totalBytes", asset.optInt("sizeBytes")).put("message", "Downloading firmware ${asset.optString("version")}…")
        // The download is capped at the size the release announced.
        download("firmware", asset.optString("url"), asset.optInt("sizeBytes"), effects)
    }

    private fun downloaded(payload: ByteArray, fields: JSONObject, effects: JSONArray) {
        // Unknown ids, including those dropped by cancelFirmware or clearLink, are refused.
        val purpose = downloads.remove(fields.optString("requestId")) ?: refuse("Stale download ${fields.optString("requestId")}")
        // A download error ends here: firmwareFailed sets the panel message and throws, so nothing
        // below runs.
        fields.optString("error").takeIf { it.isNotEmpty() }?.let(::firmwareFailed)
        if (purpose == "check") {
            val release = try {
                JSONObject(String(payload, Charsets.UTF_8))
            } catch (_: JSONException) {
                firmwareFailed("The update description could not be read.")
            }
            val installed = device?.optString("firmwareVersion").orEmpty()
            // Only a strictly newer release is offered; an equal or older one clears any offer.
            if (compareVersions(release.optString("version"), installed) > 0) {
                firmwareAsset = JSONObject().put("version", release.optString("version")).put("sizeBytes", release.optInt("sizeBytes")).put("url", release.optString("url"))
                firmware = firmwareIdle("Firmware ${release.optString("version")} is available.")
            } else {
                firmwareAsset = null
                firmware = firmwareIdle("Victor is up to date.")
            }
            return
        }
        val asset = firmwareAsset ?: refuse("Check for an update first.")
        // The image must match the announced size exactly, otherwise it is never sent to Victor.
        if (payload.size != asset.optInt("sizeBytes")) firmwareFailed("The firmware file has the wrong size.")
        // Victor is told what comes, then the image follows on the firmware characteristic.
        request("firmwareBegin", JSONObject().put("version", asset.optString("version")).put("size", payload.size), effects)
        // These effects follow the firmwareBegin request in the effects list, so the caller sends
        // the announcement before the image.
        chunks(payload, maximumWriteLength).forEach { effects.put(effect("firmwareWrite", it)) }
        // The progress fields are kept; only the message changes.
        firmware = JSONObject(firmware.toString()).put("message", "Installing firmware ${asset.optString("version")}…")
    }

    /**
     * A null message is left out of the object by org.json.
     */
    private fun firmwareIdle(message: String?) = JSONObject().put("active", false).put("message", message)

    // The reason shows twice: as the answer's error and as the firmware panel's message.
    private fun firmwareFailed(message: String): Nothing {
        firmware = firmwareIdle(message)
        refuse(message)
    }

    private fun firmwareProgress(message: JSONObject) {
        val total = message.optInt("total")
        // An installed report ends the install. Other reports set progress as received over total:
        // 5120 of 20480 bytes gives 0.25, and a total of 0 gives 0.0.
        firmware = if (message.has("installed")) {
            firmwareIdle("Installed firmware ${message.optString("installed")}.")
        } else {
            JSONObject().put("active", true).put("bytesTransferred", message.optInt("received")).put("totalBytes", total)
                .put("progress", if (total > 0) message.optInt("received").toDouble() / total else 0.0)
                .put("message", firmware.optString("message"))
        }
    }

    private fun cancelFirmware(effects: JSONArray) {
        requireConnected()
        // Asks the caller to drop firmware writes it has not sent yet.
        effects.put(JSONObject().put("type", "clearFirmwareWrites"))
        // A firmware download still running is forgotten, so its result will be refused as stale;
        // check downloads stay.
        downloads.values.removeAll { it == "firmware" }
        if (!reviewDemo) request("firmwareCancel", JSONObject(), effects)
        firmware = firmwareIdle("Firmware install canceled.")
    }

    /**
     * Compares dot-separated parts as numbers, with missing or non-numeric parts counting as 0.
     * Example: "2.10.0" is above "2.4.0", "2.4.1" is above "2.4", and "2.4" equals "2.4.0".
     */
    private fun compareVersions(first: String, second: String): Int {
        val a = first.split('.').map { it.toIntOrNull() ?: 0 }
        val b = second.split('.').map { it.toIntOrNull() ?: 0 }
        for (index in 0 until maxOf(a.size, b.size)) {
            val order = a.getOrElse(index) { 0 }.compareTo(b.getOrElse(index) { 0 })
            if (order != 0) return order
        }
        return 0
    }

    // ---- routine drafts: pure transforms of the editor's draft, returned as editedRoutine

    private fun transformDraft(draft: JSONObject, fields: JSONObject): JSONObject {
        // Only this parsed draft is changed; the session's own state changes only when the result
        // is stored as editedRoutine.
        val steps = draft.array("steps").objects().toMutableList()
        val groups = draft.array("groups").objects().toMutableList()
        val operation = fields.optString("operation")
        // Without a kind field, the node is treated as a step.
        val kind = fields.optString("kind", "steps")
        val nodeId = fields.optLong("nodeId")
        val parentId = fields.optLong("parentId")
        // Top-level steps and groups share one order; a group's steps have their own.
        fun siblings(parent: Long): List<JSONObject> =
            (if (parent == 0L) steps.filter { it.optLong("parentId") == 0L } + groups else steps.filter { it.optLong("parentId") == parent })
                .sortedBy { it.optInt("position") }
        fun renumber(nodes: List<JSONObject>) = nodes.forEachIndexed { index, node -> node.put("position", index) }
        fun find(nodes: List<JSONObject>, id: Long) = nodes.firstOrNull { it.optLong("id") == id } ?: refuse("That step or group no longer exists.")
        fun requireGroup(id: Long) {
            if (id != 0L && groups.none { it.optLong("id") == id }) refuse("That group no longer exists.")
        }
        // Steps and groups share one id space. Example: the sample's steps 1, 2, 4 and group 3
        // give 5.
        val nextId = ((steps + groups).maxOfOrNull { it.optLong("id") } ?: 0L) + 1
        when (operation) {
            "appendStep" -> {
                requireGroup(parentId)
                // The new step goes last among its siblings; a parentId of 0 puts it at the top
                // level.
                steps += JSONObject().put("id", nextId).put("parentId", parentId).put("position", siblings(parentId).size).put("seconds", 60)
            }
            "appendGroup" -> {
                if (parentId != 0L) refuse("A group can only be at the top level.")
                // A new group goes last in the top-level order.
                groups += JSONObject().put("id", nextId).put("label", "New group").put("mode", "timebox").put("timeLimitSeconds", 600).put("position", siblings(0).size)
            }
            "removeStep" -> {
                val step = find(steps, nodeId)
                steps.remove(step)
                // Closes the gap: positions 0, 1, 2 with the middle step removed become 0 and 1.
                renumber(siblings(step.optLong("parentId")))
            }
            "removeGroup" -> {
                // The group's steps move outside it, in its place and in their order.
                val group = find(groups, nodeId)
                // Both lists are taken before the children's parentId changes, so the children are
                // not yet in the top list and cannot appear twice.
                val top = siblings(0).toMutableList()
                val children = siblings(nodeId)
                children.forEach { it.put("parentId", 0) }
                // Example: the top list A, group, B with children c1, c2 becomes A, c1, c2, B at
                // positions 0 to 3.
                top.addAll(top.indexOf(group), children)
                top.remove(group)
                groups.remove(group)
                renumber(top)
            }
            "move" -> {
                val node = find(if (kind == "groups") groups else steps, nodeId)
                val list = siblings(if (kind == "groups") 0L else node.optLong("parentId")).toMutableList()
                // Direction is a step count such as -1 or +1; moving past either end leaves the
                // node at that end.
                val to = (list.indexOf(node) + fields.optInt("direction")).coerceIn(0, list.lastIndex)
                list.remove(node)
                list.add(to, node)
                renumber(list)
            }
            "drop" -> {
                // Checked before any change, so a refused drop leaves the draft untouched.
                if (kind == "groups" && parentId != 0L) refuse("A group can only be at the top level.")
                requireGroup(parentId)
                val node = find(if (kind == "groups") groups else steps, nodeId)
                val from = if (kind == "groups") 0L else node.optLong("parentId")
                val source = siblings(from).toMutableList()
                val at = source.indexOf(node)
                // The slot counts the dragged node's own place, so a later slot in the same list
                // moves back by one once the node is taken out.
                var position = fields.optInt("position")
                // Example: in a, b, c, dropping a into slot 2, between b and c, becomes position 1
                // once a is out, giving b, a, c.
                if (from == parentId && position > at) position -= 1
                source.remove(node)
                // The list the node leaves is closed up first, so a move to another group leaves
                // no gap behind.
                renumber(source)
                if (kind == "steps") node.put("parentId", parentId)
                // The node is left out by identity, since in a same-list drop it would still be
                // found there by its parentId.
                val target = siblings(parentId).filter { it !== node }.toMutableList()
                // A slot beyond the end puts the node last.
                target.add(position.coerceIn(0, target.size), node)
                renumber(target)
            }
            else -> refuse("Unknown draft operation: $operation")
        }
        // The draft's other fields are copied through its text, and steps and groups are replaced
        // by the edited lists.
        return JSONObject(draft.toString()).put("steps", JSONArray(steps)).put("groups", JSONArray(groups))
    }
}
