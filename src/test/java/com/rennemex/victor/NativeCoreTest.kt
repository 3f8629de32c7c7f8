/*
 * Exercises NativeCore directly, without the UI. Each call names an action and may pass a JSON
 * payload as bytes and a JSON object of fields; the answer is JSON carrying ok, error, state and
 * effects. The tests cover draft edits that keep positions dense, refusal messages, splitting
 * writes to the write length, joining incoming frames, backup migration and restore, and the size
 * limit on imported backups through CompanionSessionOwner.
 */
package com.rennemex.victor

import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class NativeCoreTest {
    /**
     * JUnit creates a new instance for each test, so connection or demo state never carries over
     * between tests.
     */
    private val core = NativeCore()

    /**
     * A parentId of 0 places a node at the top level, and position orders it among its siblings.
     */
    private fun node(id: Long, parent: Long, position: Int) = JSONObject().put("id", id).put("parentId", parent).put("position", position)

    // Top level: step 1, group 2 (steps 3 and 4), step 5.
    private val draft = JSONObject().put("id", 9).put("label", "R")
        .put("steps", JSONArray().put(node(1, 0, 0)).put(node(3, 2, 0)).put(node(4, 2, 1)).put(node(5, 0, 2)))
        .put("groups", JSONArray().put(JSONObject().put("id", 2).put("label", "G").put("position", 1)))

    /**
     * Applies one operation to the fixed draft, never to an earlier result. It asserts that there
     * is no error and returns the edited routine from the state.
     */
    private fun edit(vararg fields: Pair<String, Any>): JSONObject {
        val answer = core.send("editRoutineDraft", draft.toString().toByteArray(), JSONObject(fields.toMap()))
        assertEquals("", answer.optString("error"))
        return answer.getJSONObject("state").getJSONObject("editedRoutine")
    }

    /** (kind, id) -> "parent:position" */
    private fun layout(routine: JSONObject) =
        routine.array("steps").objects().associate { "s${it.optLong("id")}" to "${it.optLong("parentId")}:${it.optInt("position")}" } +
            routine.array("groups").objects().associate { "g${it.optLong("id")}" to "0:${it.optInt("position")}" }

    @Test
    fun draftTransformsKeepPositionsDense() {
        // Removing group 2 lifts steps 3 and 4 into its place, giving s1, s3, s4, s5 at top-level
        // positions 0 to 3.
        assertEquals(mapOf("s1" to "0:0", "s3" to "0:1", "s4" to "0:2", "s5" to "0:3"), layout(edit("operation" to "removeGroup", "kind" to "groups", "nodeId" to 2)))
        // Dropping s1 into group 2 at position 1 puts it between s3 and s4. The top level closes
        // up to g2 at 0 and s5 at 1.
        assertEquals(mapOf("s1" to "2:1", "s3" to "2:0", "s4" to "2:2", "g2" to "0:0", "s5" to "0:1"), layout(edit("operation" to "drop", "kind" to "steps", "nodeId" to 1, "parentId" to 2, "position" to 1)))
        // Moving s1 to top-level position 2 yields g2 at 0, s1 at 1 and s5 at 2.
        assertEquals(mapOf("s1" to "0:1", "s3" to "2:0", "s4" to "2:1", "g2" to "0:0", "s5" to "0:2"), layout(edit("operation" to "drop", "kind" to "steps", "nodeId" to 1, "parentId" to 0, "position" to 2)))
        // Moving the last top-level node down, or the first node of a group up, leaves the layout
        // unchanged.
        assertEquals(layout(draft), layout(edit("operation" to "move", "kind" to "steps", "nodeId" to 5, "direction" to 1)))
        assertEquals(layout(draft), layout(edit("operation" to "move", "kind" to "steps", "nodeId" to 3, "direction" to -1)))
        // The new step gets id 6, one past the draft's highest id of 5, and lands after the
        // group's two steps at position 2.
        assertEquals("2:2", layout(edit("operation" to "appendStep", "parentId" to 2))["s6"])
        // The new group goes to the end of the top level, at position 3 after s1, g2 and s5.
        assertEquals("0:3", layout(edit("operation" to "appendGroup"))["g6"])
        // Removing s3 moves s4 up to position 0 inside the group.
        assertEquals(mapOf("s1" to "0:0", "s4" to "2:0", "g2" to "0:1", "s5" to "0:2"), layout(edit("operation" to "removeStep", "nodeId" to 3)))
    }

    @Test
    fun refusalsSayWhy() {
        fun error(action: String, payload: JSONObject = JSONObject(), fields: JSONObject = JSONObject()) =
            core.send(action, payload.toString().toByteArray(), fields).also { assertFalse(it.optBoolean("ok")) }.optString("error")
        // Groups cannot nest, so dropping group 2 under parent 2 is refused.
        assertEquals("A group can only be at the top level.", error("editRoutineDraft", draft, JSONObject().put("operation", "drop").put("kind", "groups").put("nodeId", 2).put("parentId", 2)))
        assertEquals("Victor is not connected.", error("saveRoutine", JSONObject().put("label", "R")))
        // After beginReviewDemo the core no longer refuses for lack of a connection, so the next
        // refusals come from validation of the payloads.
        core.send("beginReviewDemo")
        assertEquals("A routine needs a name.", error("saveRoutine", JSONObject().put("label", " ")))
        assertEquals("A tag needs a name and a UID.", error("saveTag", JSONObject().put("name", "T")))
        assertEquals("Bathroom already uses UID 04:11:22:33.", error("saveTag", JSONObject().put("name", "T").put("uid", "04:11:22:33")))
        assertEquals("Choose a routine for this schedule.", error("saveSchedule", JSONObject().put("routineId", 42)))
        assertEquals("Starting routines requires a connected Victor.", error("triggerRoutine", fields = JSONObject().put("id", 1)))
        assertEquals("Unknown action: frobnicate", error("frobnicate"))
        // A receiveFrame that carries generation 0 is refused as stale, and the message names that
        // generation.
        assertEquals("Stale receiveFrame from generation 0", error("receiveFrame", fields = JSONObject().put("generation", 0)))
    }

    @Test
    fun framesAreCutToTheWriteLengthAndJoinedIntoMessages() {
        // The connect answer's generation is kept, because each later receiveFrame must carry it.
        val generation = JSONObject().put("generation", core.send("connect", fields = JSONObject().put("maximumWriteLength", 20)).getJSONObject("state").getLong("generation"))
        val writes = core.send("load").getJSONArray("effects").objects().map { Base64.decode(it.getString("payload"), Base64.DEFAULT) }
        // The load message does not fit in 20 bytes, so it leaves as several write effects, and
        // each base64 payload decodes to at most 20 bytes. Joined and trimmed, they form one JSON
        // object.
        assert(writes.size > 1 && writes.all { it.size <= 20 })
        assertEquals("load", JSONObject(String(writes.reduce(ByteArray::plus)).trim()).getString("cmd"))

        val reply = JSONObject().put("re", 1).put("ok", true).put("document", JSONObject().put("routines", JSONArray().put(JSONObject().put("id", 1))))
        val event = JSONObject().put("event", "scan").put("uid", "04:01")
        val bytes = "$reply\n$event\n".toByteArray()
        // The 30-byte cut falls inside the first message, so this frame completes nothing and no
        // device appears yet.
        val first = core.send("receiveFrame", bytes.copyOfRange(0, 30), generation).getJSONObject("state")
        assertFalse(first.has("device"))
        // The rest completes both newline-ended messages: the reply sets the device document and
        // the event sets scanResult.
        val second = core.send("receiveFrame", bytes.copyOfRange(30, bytes.size), generation).getJSONObject("state")
        assertEquals(1, second.getJSONObject("device").array("routines").length())
        assertEquals("04:01", second.getJSONObject("scanResult").getString("uid"))
    }

    @Test
    fun backupsKeepWhatCanBeRestoredAndSayWhatIsLeftOut() {
        core.send("beginReviewDemo")
        // The backup mixes restorable parts with parts that must be reported and dropped.
        val backup = JSONObject().put("routines", JSONArray().put(JSONObject().put("id", 1).put("label", "B")))
            .put("schedules", JSONArray().put(JSONObject().put("id", 1).put("routineId", 1)).put(JSONObject().put("id", 2).put("routineId", 5)))
            .put("settings", JSONObject().put("buttonLock", true).put("killSwitchUid", "04").put("touchWake", true).put("creationMode", true).put("volume", 3))
            .put("wifi", JSONObject()).put("bluetooth", JSONObject()).put("logs", JSONArray().put("x"))
        val warnings = core.send("migrateBackup", backup.toString().toByteArray()).getJSONObject("state").getJSONArray("warnings")
        // There is one warning per dropped item. Schedule 2 names routine 5, which the backup
        // lacks, while schedule 1 names routine 1 and is kept.
        assertEquals(setOf("Schedule 2 belongs to no routine in the backup and is left out.", "The Kill-Switch is not restored.", "Touch-wake is not restored.",
            "Creation mode is not restored.", "Setting volume is not supported and is left out.", "Wi-Fi networks are not restored.",
            "Bluetooth pairings are not restored.", "Logs are not restored."), (0 until warnings.length()).map(warnings::getString).toSet())
        val device = core.send("restore").getJSONObject("state").getJSONObject("device")
        assertEquals("B", device.array("routines").objects().single().getString("label"))
        assertEquals(1, device.array("schedules").length())
        assertEquals(true, device.getJSONObject("settings").getBoolean("buttonLock"))
        // killSwitchUid 04 is not restored, so the restored settings hold an empty UID.
        assertEquals("", device.getJSONObject("settings").getString("killSwitchUid"))
        // An object with none of the backup's sections is refused.
        assertEquals("This file is not a Victor backup.", core.send("migrateBackup", "{\"name\":1}".toByteArray()).optString("error"))
    }

    @Test
    fun aBackupOverFourMebibytesIsRefused() {
        // (1 shl 22) + 1 = 4 194 305 bytes of spaces, which is one byte over 4 MiB.
        val file = File.createTempFile("big", ".json").apply { writeBytes(ByteArray((1 shl 22) + 1) { ' '.code.toByte() }) }
        CompanionSessionOwner(ApplicationProvider.getApplicationContext()).use { owner ->
            owner.importBackup(Uri.fromFile(file))
            // The result of importBackup is read from the response, which is polled every 50 ms
            // for up to 10 s before the final assertion.
            val end = System.currentTimeMillis() + 10_000
            while (owner.response.value.optString("error") != "Backup exceeds 4 MiB" && System.currentTimeMillis() < end) Thread.sleep(50)
            assertEquals("Backup exceeds 4 MiB", owner.response.value.optString("error"))
        }
    }
}
