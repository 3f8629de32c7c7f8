/*
 * Covers the Bluetooth link to a stub Victor: discovery and connection, a scan that times out, a
 * canceled scan, edits and starts that reach the device and come back as its document, and frames
 * tagged with an older connection generation being ignored.
 */
package com.rennemex.victor

import android.os.Looper
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rennemex.victor.stubs.BleVictor
import com.rennemex.victor.stubs.VictorDevice
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class DeviceLinkTest {
    @get:Rule
    val rule = appRule()
    private val victor = VictorDevice()

    private fun startScan() {
        // The BleVictor built here is not kept. Granting the permissions afterwards is what lets
        // the scan start.
        BleVictor(victor, rule.activity.application)
        rule.answerPermissions(granted = true)
        rule.waitForText("Scanning…")
    }

    private fun connect() = rule.connectTo(victor)

    @Test
    fun findsVictorOverBluetoothAndShowsItsRoutines() {
        val ble = connect()
        assertEquals("Connected to Victor", rule.state.optString("status"))
        // Each frame the stub exchanged must stay within 512 bytes.
        assertTrue(ble.frames.all { it.size <= 512 })
        assertTrue(rule.state.array("logs").toString().contains("Victor started"))
    }

    @Test
    fun aScanWithoutResultEndsAfterItsTimeoutAndCancelStopsIt() {
        startScan()
        // Advancing the paused main looper by 15 s lets the scan timeout fire without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        rule.waitForText("No Victor found. Enable connection mode on Victor and tap Try Again.")
        rule.onNodeWithText("Find Victor").performClick()
        rule.waitForText("Scanning…")
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForText("Disconnected. Tap Try Again to reconnect.")
        // After Cancel, no scan callback may remain registered with the shadow LE scanner.
        assertTrue(shadowOf(rule.activity.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun savesDeletesAndStartsGoToVictorAndComeBackAsItsDocument() {
        connect()
        rule.onNodeWithText("Plant care").performClick()
        rule.onNodeWithTag("contract.routine.title").performTextReplacement("Plants")
        rule.onNodeWithText("Save").performClick()
        // The test polls Victor's document until the new label arrives, which proves the save went
        // over the link.
        rule.waitFor { victor.list("routines").getJSONObject(0).optString("label") == "Plants" }
        rule.onNodeWithTag("contract.routine.start").performClick()
        rule.waitFor { victor.activeRoutine != null }
        rule.onNodeWithText("Back").performClick()
        rule.waitForText("Running: Plants")
        // The running step and its remaining time are read from the state that Victor reports
        // back.
        rule.onNodeWithText("Water the plants · 1:30 left").assertExists()

        rule.onNodeWithTag("contract.navigation.tags").performClick()
        rule.onNodeWithText("Greenhouse").performClick()
        rule.onNodeWithText("Delete tag").performClick()
        rule.confirm("Delete")
        rule.waitForText("No NFC tags stored.")
        assertEquals(0, victor.list("tags").length())
        // Deleting the tag also removes its id from the routine's startTagIds on Victor.
        assertEquals(0, victor.list("routines").getJSONObject(0).getJSONArray("startTagIds").length())
    }

    @Test
    fun framesOfAnOlderConnectionAreDropped() {
        connect()
        // One less than the current generation stands for an earlier connection.
        val stale = rule.state.optLong("generation") - 1
        rule.session.send("receiveFrame", "{\"event\":\"scan\",\"uid\":\"04:00\"}\n".toByteArray(), JSONObject().put("generation", stale))
        Thread.sleep(500)
        rule.waitForIdle()
        // The stale scan frame must not produce a scanResult, and the session's latest response
        // must still be ok.
        assertFalse(rule.state.has("scanResult"))
        assertTrue(rule.session.response.value.optBoolean("ok"))
    }
}
