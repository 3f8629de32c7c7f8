/*
 * Tests firmware updates against a local release server and a stub Victor. It covers finding a
 * release, installing it over Bluetooth while OtaService holds the foreground, canceling after the
 * transfer in flight, showing why downloads fail, and installing nothing in the demo. Each test
 * instance creates the server before the rule and closes it after the test.
 */
package com.rennemex.victor

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rennemex.victor.stubs.BleVictor
import com.rennemex.victor.stubs.ReleaseServer
import com.rennemex.victor.stubs.VictorDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import javax.net.ssl.HttpsURLConnection

@RunWith(AndroidJUnit4::class)
class FirmwareTest {
    /**
     * Kotlin runs property initializers in declaration order. So the base-URL system property and
     * the default HTTPS socket factory are set before the rule field below builds the app.
     */
    private val server = ReleaseServer("victor-v2", "2.5.0", ByteArray(4096) { (it % 251).toByte() }).also {
        System.setProperty("victor.releaseServer", it.baseUrl)
        HttpsURLConnection.setDefaultSSLSocketFactory(it.clientSocketFactory())
    }

    @get:Rule
    val rule = appRule()
    private val victor = VictorDevice()

    @After
    fun stopServer() = server.close()

    private fun openFirmware(): BleVictor {
        val ble = rule.connectTo(victor)
        rule.onNodeWithTag("contract.navigation.settings").performClick()
        rule.scrollTo("Firmware")
        rule.onNodeWithText("Firmware").performClick()
        return ble
    }

    private fun install() {
        rule.onNodeWithTag("contract.firmware.install").performClick()
        rule.confirm("Install")
        // The install asks for the notification permission, so the test waits for that request
        // before answering it.
        rule.waitFor { shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.POST_NOTIFICATIONS) == true }
        rule.answerPermissions(granted = true)
    }

    @Test
    fun anUpdateIsFoundInstalledOverBluetoothWhileTheServiceKeepsTheAppAlive() {
        openFirmware()
        rule.waitForText("Available: 2.5.0 · 4096 bytes")
        rule.onNodeWithText("Check for updates").performClick()
        // Opening the screen fetched latest.json once and Check for updates fetches it again,
        // which makes two requests.
        rule.waitFor { server.requests.count { it.endsWith("latest.json") } == 2 }
        // The service is started directly so that its watcher sees the install turn active and
        // then inactive.
        val service = Robolectric.buildService(OtaService::class.java).create().startCommand(0, 1).get()
        install()
        // Confirming the install must also ask the application to start OtaService.
        assertEquals(OtaService::class.java.name, shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService.component?.className)
        rule.waitForText("Installed firmware 2.5.0.")
        rule.onNodeWithText("Installed: 2.5.0").assertExists()
        assertEquals("2.5.0", victor.document.getString("firmwareVersion"))
        // The service stops itself only after the active flag has gone true and back to false.
        rule.waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals("Installing Victor firmware", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
    }

    @Test
    fun anInstallIsCanceledAfterTheTransferInFlight() {
        val ble = openFirmware()
        rule.waitForText("Available: 2.5.0 · 4096 bytes")
        // holdFirmware and releaseFirmware bracket the time in which the test cancels.
        ble.holdFirmware = true
        install()
        rule.waitForText("0 / 4096 bytes")
        val idle = rule.state.optInt("idleSeconds")
        // idleSeconds stays the same after 2.5 s of sleep, which shows the idle count does not
        // advance while the transfer is held.
        Thread.sleep(2_500)
        rule.waitForState { it.optInt("idleSeconds") == idle }
        rule.onNodeWithText("Cancel after transfer ends").performClick()
        rule.waitForText("Firmware install canceled.")
        rule.runOnUiThread { ble.releaseFirmware() }
        rule.waitFor { victor.list("logs").length() > 0 && rule.state.array("logDetails").toString().contains("← firmwareCancel") }
        // The canceled install leaves Victor on 2.4.0.
        assertEquals("2.4.0", victor.document.getString("firmwareVersion"))
    }

    @Test
    fun downloadFailuresShowWhy() {
        // Each server switch breaks one step in turn: a 503 on the release check, a redirect to
        // HTTP on download, and a body with 10 extra bytes.
        server.statusOverride = 503
        openFirmware()
        rule.waitForText("Firmware download failed (HTTP 503)")
        server.statusOverride = null
        rule.onNodeWithText("Check for updates").performClick()
        rule.waitForText("Available: 2.5.0 · 4096 bytes")
        server.redirectToHttp = true
        install()
        rule.waitForText("Firmware downloads require HTTPS")
        server.redirectToHttp = false
        server.extraBytes = 10
        install()
        rule.waitForText("Firmware download exceeds its size limit")
    }

    @Test
    fun theDemoInstallsNothing() {
        rule.enterDemo()
        rule.onNodeWithTag("contract.navigation.settings").performClick()
        rule.scrollTo("Firmware")
        rule.onNodeWithText("Firmware").performClick()
        rule.onNodeWithText("Firmware updates need a connected Victor. Nothing is installed in this demo.").assertExists()
        rule.onNodeWithText("Check for updates").assertIsNotEnabled()
        // The demo makes no request to the release server.
        assertTrue(server.requests.isEmpty())
    }
}
