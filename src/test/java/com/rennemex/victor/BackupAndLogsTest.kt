/*
 * Drives the companion UI through three jobs: exporting a backup from the demo, and importing and
 * restoring a backup to a connected stub Victor. It also covers the log screen, with its details,
 * sharing and clearing. Import and restore results are checked by reading the stub's document
 * back, and log results by reading the app state and the shared intent.
 */
package com.rennemex.victor

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rennemex.victor.stubs.VictorDevice
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class BackupAndLogsTest {
    @get:Rule
    val rule = appRule()

    /**
     * Backup & restore is scrolled into view before the click, because the entry can lie outside
     * the visible part of the settings list.
     */
    private fun openBackups() {
        rule.onNodeWithTag("contract.navigation.settings").performClick()
        rule.scrollTo("Backup & restore")
        rule.onNodeWithText("Backup & restore").performClick()
    }

    @Test
    fun exportWritesTheLoadedDocument() {
        rule.enterDemo()
        openBackups()
        val file = File.createTempFile("export", ".json")
        rule.onNodeWithText("Export backup").performClick()
        // The picker is answered with the temp file, so the export is written there and can be
        // read back as JSON.
        rule.answerPicker(file)
        rule.waitForText("Backup exported")
        // Morning routine must be the first routine in the file, which shows that the loaded demo
        // document was written and not an empty one.
        assertEquals("Morning routine", JSONObject(file.readText()).array("routines").objects()[0].getString("label"))
    }

    @Test
    fun anImportIsValidatedSummarizedAndRestoredToVictor() {
        val victor = VictorDevice()
        rule.connectTo(victor)
        openBackups()
        rule.onNodeWithText("Validate and import").performClick()
        // Text that is not JSON at all gets the same refusal as a backup with the wrong structure.
        rule.answerPicker(File.createTempFile("notes", ".json").apply { writeText("shopping list") })
        rule.waitForText("This file is not a Victor backup.")

        // This backup has a version, one routine with empty steps and groups, one tag, two
        // settings and no schedules, which gives the summary 1 routines · 0 schedules · 1 tags.
        val backup = JSONObject().put("version", "2.3.0")
            .put("routines", JSONArray().put(JSONObject().put("id", 7).put("label", "Imported").put("steps", JSONArray()).put("groups", JSONArray())))
            .put("tags", JSONArray().put(JSONObject().put("id", 2).put("name", "Hall").put("uid", "04:11")))
            .put("settings", JSONObject().put("buttonLock", true).put("touchWake", true))
        rule.onNodeWithText("Validate and import").performClick()
        rule.answerPicker(File.createTempFile("backup", ".json").apply { writeText(backup.toString()) })
        rule.waitForText("Backup imported. Review it before restoring to Victor.")
        rule.onNodeWithText("1 routines · 0 schedules · 1 tags").assertExists()
        // touchWake is true in the file but is not restored, so after the restore Victor keeps
        // false while buttonLock arrives as true.
        rule.onNodeWithText("Touch-wake is not restored.").assertExists()
        rule.onNodeWithText("Restore backup").performClick()
        rule.confirm("Restore")
        // The restore reaches Victor asynchronously, so the test polls the stub's routine list
        // before it reads the settings.
        rule.waitFor { victor.list("routines").toString().contains("Imported") }
        assertEquals(true, victor.document.getJSONObject("settings").get("buttonLock"))
        assertEquals(false, victor.document.getJSONObject("settings").get("touchWake"))
        assertEquals(0, victor.list("schedules").length())

        rule.onNodeWithText("Validate and import").performClick()
        // JSON whose routines and tags take another shape is still refused: the tags are bare
        // strings, and there is no version and no steps or groups. Parsing as JSON alone is
        // therefore not enough.
        rule.answerPicker(File.createTempFile("names", ".json").apply { writeText("""{"routines":[{"id":3,"label":"Mail run"}],"tags":["Porch","Garage"]}""") })
        rule.waitForText("This file is not a Victor backup.")
    }

    @Test
    fun logsShowDetailsClearAndAreSharedAsText() {
        val ble = rule.connectTo(VictorDevice())
        // Dropping the link returns the app to the connection panel, where Find Victor starts a
        // new scan.
        rule.runOnUiThread { ble.dropLink() }
        rule.waitForText("Find Victor")
        rule.onNodeWithText("Find Victor").performClick()
        rule.waitForText("Scanning…")
        // waitUntil repeats ble.advertise() until it returns true or 10 000 ms pass.
        rule.waitUntil(10_000) { ble.advertise() }
        rule.waitForState { it.optString("status") == "Connected to Victor" }
        // A second drop after the reconnect offers the log screen, so the logs cover both
        // connections.
        rule.runOnUiThread { ble.dropLink() }
        rule.waitForText("See Victor logs")
        rule.onNodeWithText("See Victor logs").performClick()
        rule.waitForText("Connected to Victor over Bluetooth")
        rule.onNodeWithText("Victor started").assertExists()
        // Splitting on a phrase gives one more piece than there are occurrences, so size - 1 == 1
        // means Victor started appears once across both connections.
        assertEquals(1, rule.state.array("logs").toString().split("Victor started").size - 1)
        rule.onNodeWithText("Details").performClick()
        // Details shows the command log, where → marks a command sent to Victor.
        rule.onNodeWithText("→ load #1").assertExists()
        rule.onNodeWithContentDescription("Export logs").performClick()
        // The export fires a chooser, and the actual share intent sits in its EXTRA_INTENT. Its
        // EXTRA_TEXT holds one log line per text line.
        val shared = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.lines().containsAll(listOf("Victor started", "Disconnected")))
        rule.onNodeWithText("Clear").performClick()
        rule.waitForText("No log lines.")
    }
}
