// A stand-in for the Victor device, which can't be had here. It holds a device document and does
// the work of each command the app sends (one JSON object per message, as NativeCore speaks it);
// SimulatorServer puts it behind the simulator's TCP protocol and BleVictor behind Robolectric's
// Bluetooth shadows. Tags are "presented" to its reader by its caller.
package com.rennemex.victor.stubs

import org.json.JSONArray
import org.json.JSONObject

class VictorDevice(val document: JSONObject = sampleDocument()) {
    /** Where the device's replies and events go; the transport sets it. */
    var listener: (JSONObject) -> Unit = {}

    /** Wi-Fi networks in range: ssid -> (security, password); a null security is not supported. */
    val nearby = linkedMapOf<String, Pair<String?, String>>()
    private val passwords = mutableMapOf<String, String>()
    private var reader = ""
    private var firmwareVersion = ""
    private var firmwareSize = 0
    private var firmwareReceived = 0
    var activeRoutine: JSONObject? = null
        private set

    fun list(key: String): JSONArray = document.optJSONArray(key) ?: JSONArray().also { document.put(key, it) }

    private fun settings(): JSONObject = document.optJSONObject("settings") ?: JSONObject().also { document.put("settings", it) }

    private fun log(line: String) = list("logs").put(line)

    private fun find(key: String, id: Long): JSONObject? =
        (0 until list(key).length()).map { list(key).getJSONObject(it) }.firstOrNull { it.optLong("id") == id }

    private fun removeWhere(key: String, test: (JSONObject) -> Boolean) {
        val kept = (0 until list(key).length()).map { list(key).getJSONObject(it) }.filterNot(test)
        document.put(key, JSONArray(kept))
    }

    private fun store(key: String, value: JSONObject): JSONObject {
        if (value.optLong("id") == 0L) value.put("id", (0 until list(key).length()).maxOfOrNull { list(key).getJSONObject(it).optLong("id") }?.plus(1) ?: 1)
        // An existing item keeps its place; only a new one is appended.
        val index = (0 until list(key).length()).firstOrNull { list(key).getJSONObject(it).optLong("id") == value.optLong("id") }
        if (index != null) list(key).put(index, value) else list(key).put(value)
        return value
    }

    private fun emit(message: JSONObject) = listener(message.put("document", JSONObject(document.toString())))

    /** One request from the app: does its work and answers with the request's number. */
    fun handle(request: JSONObject) {
        val reply = JSONObject().put("re", request.optLong("request")).put("ok", true)
        try {
            command(request, reply)
        } catch (refusal: IllegalArgumentException) {
            reply.put("ok", false).put("error", refusal.message)
        }
        emit(reply)
    }

    private fun command(request: JSONObject, reply: JSONObject) {
        val command = request.optString("cmd")
        when (command) {
            "load" -> log("Victor Link connected")
            "saveRoutine" -> log("Saved routine ${store("routines", request.getJSONObject("routine")).optString("label")}")
            "saveTag" -> log("Saved tag ${store("tags", request.getJSONObject("tag")).optString("name")}")
            "saveSchedule" -> store("schedules", request.getJSONObject("schedule"))
            "deleteRoutine" -> {
                val id = request.optLong("id")
                removeWhere("routines") { it.optLong("id") == id }
                removeWhere("schedules") { it.optLong("routineId") == id }
            }
            "deleteTag" -> {
                val id = request.optLong("id")
                removeWhere("tags") { it.optLong("id") == id }
                for (index in 0 until list("routines").length()) {
                    val routine = list("routines").getJSONObject(index)
                    val kept = routine.optJSONArray("startTagIds") ?: JSONArray()
                    routine.put("startTagIds", JSONArray((0 until kept.length()).map { kept.getLong(it) }.filter { it != id }))
                }
            }
            "deleteSchedule" -> removeWhere("schedules") { it.optLong("id") == request.optLong("id") }
            "triggerRoutine" -> start(find("routines", request.optLong("id")) ?: throw IllegalArgumentException("No routine ${request.optLong("id")}"))
            "stopRoutine" -> stop()
            "scanTag" -> reader = "scan"
            "cancelScan" -> reader = ""
            "bindKillSwitch" -> reader = "killSwitch"
            "settings" -> {
                val changes = request.getJSONObject("settings")
                for (key in changes.keys()) {
                    require(key in listOf("killSwitchUid", "touchWake", "buttonLock", "standbyMode", "creationMode")) { "Victor has no setting $key" }
                    settings().put(key, changes.get(key))
                }
            }
            "clock" -> document.put("timeZone", request.optString("timeZone"))
            "wifi" -> wifi(request, reply)
            "startRecovery" -> log("Recovery network Victor Recovery is open")
            "restore" -> {
                val backup = request.getJSONObject("backup")
                for (key in listOf("routines", "schedules", "tags")) document.put(key, backup.optJSONArray(key) ?: JSONArray())
                backup.optJSONObject("settings")?.optBoolean("buttonLock")?.let { settings().put("buttonLock", it) }
                log("Backup restored")
            }
            "firmwareBegin" -> {
                firmwareVersion = request.optString("version")
                firmwareSize = request.optInt("size")
                firmwareReceived = 0
            }
            "firmwareCancel" -> firmwareSize = 0
            else -> throw IllegalArgumentException("Unknown command $command")
        }
        if (command == "triggerRoutine" || command == "stopRoutine") reply.put("activeRoutine", activeRoutine ?: JSONObject.NULL)
    }

    private fun start(routine: JSONObject) {
        val steps = routine.optJSONArray("steps") ?: JSONArray()
        val first = (0 until steps.length()).map { steps.getJSONObject(it) }.minByOrNull { it.optInt("position") }
        activeRoutine = JSONObject().put("id", routine.optLong("id")).put("label", routine.optString("label"))
            .put("step", first?.optString("instruction")?.ifEmpty { null } ?: "Step 1").put("remainingSeconds", first?.optInt("seconds") ?: 0)
        log("Started routine ${routine.optString("label")}")
    }

    private fun stop() {
        activeRoutine?.let { log("Stopped routine ${it.optString("label")}") }
        activeRoutine = null
    }

    private fun wifi(request: JSONObject, reply: JSONObject) {
        val credentials = document.optJSONObject("wifi")?.optJSONArray("credentials") ?: JSONArray()
        val ssid = request.optString("ssid")
        // No Wi-Fi radio is used: a saved network counts as connected only when the password the
        // app last saved equals the one held in nearby for that ssid, and a network missing from
        // nearby is reported as not in range.
        fun status(name: String) = when (nearby[name]?.second) {
            null -> "not in range"
            passwords[name] -> "connected"
            else -> "wrong password"
        }
        when (request.optString("operation")) {
            "scan" -> reply.put("networks", JSONArray(nearby.map { (name, network) ->
                JSONObject().put("ssid", name).put("networkSecurity", network.first ?: "Enterprise").put("supported", if (network.first == null) 0 else 1)
            }))
            "save" -> {
                // Verifying joins nothing; it only compares the given password with the one in
                // nearby, so the reply depends on what the test put there rather than on any real
                // network.
                if (request.optBoolean("verify") && nearby[ssid]?.second != request.optString("password")) {
                    reply.put("reason", if (ssid in nearby) "Victor could not join $ssid: the password was not accepted." else "$ssid is not in range.")
                    return
                }
                passwords[ssid] = request.optString("password")
                val others = (0 until credentials.length()).map { credentials.getJSONObject(it) }.filter { it.optString("ssid") != ssid }
                val saved = JSONObject().put("ssid", ssid).put("security", nearby[ssid]?.first ?: "WPA2").put("supported", 1)
                    .put("status", if (request.optBoolean("verify")) "connected" else "unverified")
                document.getJSONObject("wifi").put("credentials", JSONArray(others + saved))
                reply.put("saved", true).put("ssid", ssid)
                log("Saved Wi-Fi network $ssid")
            }
            "remove" -> {
                passwords.remove(ssid)
                val others = (0 until credentials.length()).map { credentials.getJSONObject(it) }.filter { it.optString("ssid") != ssid }
                document.getJSONObject("wifi").put("credentials", JSONArray(others))
                reply.put("message", "Removed $ssid.")
            }
            "check_saved" -> {
                for (index in 0 until credentials.length()) credentials.getJSONObject(index).let { it.put("status", status(it.optString("ssid"))) }
                reply.put("checked", credentials.length())
            }
            else -> throw IllegalArgumentException("Unknown Wi-Fi operation ${request.optString("operation")}")
        }
    }

    /** A tag held to the reader: a scan, a Kill-Switch binding, the Kill-Switch itself or a start tag. */
    fun present(uid: String) {
        val tag = (0 until list("tags").length()).map { list("tags").getJSONObject(it) }.firstOrNull { it.optString("uid") == uid }
        val message = JSONObject().put("uid", uid)
        when {
            reader == "scan" -> message.put("event", "scan")
            reader == "killSwitch" -> {
                settings().put("killSwitchUid", uid)
                message.put("event", "killSwitch")
                log("Kill-Switch bound to $uid")
            }
            uid == settings().optString("killSwitchUid") && activeRoutine != null -> {
                stop()
                message.put("event", "routine").put("activeRoutine", JSONObject.NULL)
            }
            else -> {
                val routines = (0 until list("routines").length()).map { list("routines").getJSONObject(it) }
                val routine = routines.firstOrNull { routine ->
                    val ids = routine.optJSONArray("startTagIds") ?: JSONArray()
                    tag != null && (0 until ids.length()).any { ids.getLong(it) == tag.optLong("id") }
                } ?: return emit(JSONObject().also { log("Unknown tag $uid") })
                start(routine)
                message.put("event", "routine").put("activeRoutine", activeRoutine)
            }
        }
        reader = ""
        emit(message)
    }

    /** Bytes written to the firmware characteristic; progress is reported every 1 KiB and at the end. */
    fun firmware(bytes: ByteArray) {
        if (firmwareSize == 0) return
        val before = firmwareReceived
        firmwareReceived += bytes.size
        val event = JSONObject().put("event", "firmware").put("received", firmwareReceived).put("total", firmwareSize)
        if (firmwareReceived >= firmwareSize) {
            document.put("firmwareVersion", firmwareVersion).put("version", firmwareVersion)
            log("Installed firmware $firmwareVersion")
            event.put("installed", firmwareVersion)
            firmwareSize = 0
            emit(event)
        } else if (firmwareReceived / 1024 != before / 1024) emit(event)
    }

    companion object {
        fun sampleDocument(): JSONObject {
            val step = JSONObject().put("id", 1).put("parentId", 0).put("position", 0).put("tagId", 1).put("seconds", 90).put("instruction", "Water the plants")
            return JSONObject()
                .put("name", "Victor")
                .put("version", "2.4.0")
                .put("firmwareVersion", "2.4.0")
                .put("hardwareTarget", "victor-v2")
                .put("timeZone", "Europe/Berlin")
                .put("idleTimeoutSeconds", 300)
                .put("routines", JSONArray().put(JSONObject().put("id", 1).put("label", "Plant care").put("startTagIds", JSONArray().put(1))
                    .put("steps", JSONArray().put(step)).put("groups", JSONArray())))
                .put("tags", JSONArray().put(JSONObject().put("id", 1).put("name", "Greenhouse").put("uid", "04:AA:BB:CC")))
                .put("schedules", JSONArray().put(JSONObject().put("id", 1).put("routineId", 1).put("type", "recurring").put("hour", 18).put("minute", 0).put("days", 0).put("enabled", 1)))
                .put("settings", JSONObject().put("killSwitchUid", "").put("touchWake", false).put("buttonLock", false).put("standbyMode", false))
                .put("wifi", JSONObject().put("capacity", 3).put("credentials", JSONArray()))
                .put("capabilities", JSONObject().put("groups", true).put("startTags", true).put("killSwitch", true).put("wifi", true).put("ota", true))
                .put("logs", JSONArray().put("Victor started"))
        }
    }
}
