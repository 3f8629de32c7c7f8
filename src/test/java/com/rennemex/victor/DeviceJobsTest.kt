/*
 * Checks jobs that run against a connected stub Victor: reading a new tag from Victor's reader and
 * canceling scans, writing button settings and the Kill-Switch, the idle countdown that drops the
 * link, stopping a running routine, and resolving a time-zone mismatch. Each test instance gets
 * its own VictorDevice. Results are read from the stub's document, or from the app's log details
 * when only the command sent matters.
 */
package com.rennemex.victor

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rennemex.victor.stubs.VictorDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class DeviceJobsTest {
    @get:Rule
    val rule = appRule()
    private val victor = VictorDevice()
    /**
     * Reads a key straight from the stub's settings object, so assertions see what Victor stored
     * rather than what the UI shows.
     */
    private fun setting(key: String) = victor.document.getJSONObject("settings").get(key)
    /**
     * True once the log details hold the arrow-prefixed command, meaning the app sent it to
     * Victor.
     */
    private fun sent(command: String) = rule.state.array("logDetails").toString().contains("→ $command")

    @Test
    fun aNewTagIsReadFromVictorsReaderAndScansAreCanceled() {
        rule.connectTo(victor)
        rule.onNodeWithTag("contract.navigation.tags").performClick()
        rule.onNodeWithText("New tag").performClick()
        rule.waitForText("Hold the tag near Victor’s reader.")
        // present makes the stub report this UID as a scanned tag, and the editor then shows it.
        rule.runOnUiThread { victor.present("04:99:88:77") }
        rule.waitForText("04:99:88:77")
        rule.onNodeWithText("Name").performTextInput("Front door")
        rule.onNodeWithText("Save").performClick()
        rule.waitFor { victor.list("tags").toString().contains("Front door") }
        rule.waitForEditorClosed()

        rule.onNodeWithText("New tag").performClick()
        rule.waitForText("Cancel scan")
        rule.onNodeWithText("Cancel scan").performClick()
        rule.waitForText("Scan tag")
        // Cancel scan must do two things: switch the button back to Scan tag, and send cancelScan
        // to Victor.
        assertTrue(sent("cancelScan"))
        rule.onNodeWithText("Scan tag").performClick()
        rule.waitForText("Cancel scan")
        // Leaving the editor while a scan is running must also end the scan, which shows as
        // scanActive going false in the app state.
        rule.onNodeWithText("Back").performClick()
        rule.waitForState { !it.optBoolean("scanActive") }
    }

    @Test
    fun buttonSettingsAndTheKillSwitchAreWrittenToVictor() {
        rule.connectTo(victor)
        rule.onNodeWithTag("contract.navigation.settings").performClick()
        rule.onNodeWithText("Touch wake").performClick()
        rule.waitFor { setting("touchWake") == true }
        rule.onNodeWithText("Standby mode").performClick()
        rule.waitFor { setting("standbyMode") == true }

        rule.onNodeWithText("Bind next Victor tag").performClick()
        rule.waitFor { sent("bindKillSwitch") }
        rule.runOnUiThread { victor.present("04:DE:AD:01") }
        rule.waitForText("Current tag: 04:DE:AD:01")
        rule.onNodeWithText("Remove Kill-Switch").performClick()
        rule.confirm("Delete")
        rule.waitForText("No Kill-Switch bound.")
        // After removal the stored Kill-Switch UID is an empty string, not a missing key.
        assertEquals("", setting("killSwitchUid"))

        rule.onNodeWithTag("contract.navigation.routines").performClick()
        // Navigating away from settings is expected to switch standby mode off again on Victor.
        rule.waitFor { setting("standbyMode") == false }
    }

    @Test
    fun anIdleLinkCountsDownAndIsDropped() {
        // A 5 s timeout keeps the countdown short enough to watch. The text appears with 2 s left,
        // and after Idle reset the test waits for idleSeconds to reach at least 4 before it
        // expects the disconnect message.
        victor.document.put("idleTimeoutSeconds", 5)
        rule.connectTo(victor)
        rule.waitForText("Disconnecting in 2s")
        rule.onNodeWithText("Idle reset").performClick()
        rule.waitForState { it.optInt("idleSeconds") >= 4 }
        rule.waitForText("Disconnected after 5 s without activity.")
        rule.onNodeWithText("Find Victor").assertExists()
    }

    @Test
    fun aRunningRoutineShowsAndStops() {
        rule.connectTo(victor)
        // Presenting this UID is expected to start Plant care. The routine shows as running until
        // Stop clears the stub's activeRoutine.
        rule.runOnUiThread { victor.present("04:AA:BB:CC") }
        rule.waitForText("Running: Plant care")
        rule.onNodeWithText("Stop").performClick()
        rule.waitForNoText("Running: Plant care")
        assertEquals(null, victor.activeRoutine)
    }

    @Test
    fun aDifferentClockIsOfferedToBeSetOrKept() {
        val zone = TimeZone.getDefault()
        // The phone's zone is set to differ from Victor's Europe/Berlin, so the clock prompt
        // appears on connect. The original default is put back at the end.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        rule.connectTo(victor)
        rule.waitForText("Victor: Europe/Berlin\nThis device: America/New_York")
        rule.confirm("Update Victor")
        rule.waitForNoText("Update Victor clock?")
        assertEquals("America/New_York", victor.document.getString("timeZone"))

        // Victor's zone is changed directly in the stub, and the next setting write brings the
        // prompt back. Keep must leave Victor's zone untouched.
        victor.document.put("timeZone", "Asia/Tokyo")
        rule.onNodeWithTag("contract.navigation.settings").performClick()
        rule.onNodeWithText("Touch wake").performClick()
        rule.waitForText("Update Victor clock?")
        rule.confirm("Keep")
        rule.waitForNoText("Update Victor clock?")
        assertEquals("Asia/Tokyo", victor.document.getString("timeZone"))
        TimeZone.setDefault(zone)
    }
}
