/*
 * Tests the Wi-Fi settings against a VictorDevice reached over Robolectric's Bluetooth shadows.
 * Each test prepares the device, connects through connectTo, opens Settings and then Connect
 * Wi-Fi. It then drives saving, verifying, editing and deleting networks. The screen's texts and
 * dialogs reflect what the device answers, such as verification failures, its capacity and its
 * logs.
 */
package com.rennemex.victor

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rennemex.victor.stubs.VictorDevice
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WifiTest {
    @get:Rule
    val rule = appRule()
    /**
     * Created anew for each test, since JUnit makes a new instance per test method. Each nearby
     * entry maps an SSID to its security and password; Corp has a null security and an empty
     * password.
     */
    private val victor = VictorDevice().apply {
        nearby["Home"] = "WPA2" to "secret"
        nearby["Lab"] = "WPA3" to "lab-pass"
        nearby["Corp"] = null to ""
    }

    private fun openWifi() {
        rule.connectTo(victor)
        rule.onNodeWithTag("contract.navigation.settings").performClick()
        rule.onNodeWithText("Connect Wi-Fi").performClick()
    }

    @Test
    fun networksAreJoinedAfterVerificationOrSavedAnywayUpToCapacity() {
        // Capacity is set on the device before connecting, so the first Wi-Fi page already reports
        // 0 of 2.
        victor.document.getJSONObject("wifi").put("capacity", 2)
        openWifi()
        rule.onNodeWithText("0 of 2 networks saved.", substring = true).assertExists()
        rule.onNodeWithText("Join other network").performClick()
        rule.waitForText("3 networks nearby")
        // Corp, whose security is null, is listed but cannot be picked.
        rule.onNode(hasText("Corp")).assertIsNotEnabled()
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Could not verify Home")
        // Cancel closes the failure dialog and leaves the picker open for another try.
        rule.confirm("Cancel")
        rule.waitForNoText("Could not verify Home")
        rule.onNodeWithText("3 networks nearby").assertExists()
        rule.onNodeWithText("Password").performTextReplacement("secret")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("1 of 2 networks saved.", substring = true)

        rule.onNodeWithText("Join other network").performClick()
        rule.waitForText("3 networks nearby")
        // The SSID is typed by hand with a trailing space, and the failure message keeps that
        // space.
        rule.onNodeWithText("Network name (SSID)").performTextInput("Lab ")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Could not verify Lab ")
        // Save anyway stores the network unverified; at 2 of 2 the join button becomes disabled.
        rule.confirm("Save anyway")
        rule.waitForText("2 of 2 networks saved.", substring = true)
        rule.onNodeWithText("WPA3 • Unverified").assertExists()
        rule.onNodeWithText("Join other network").assertIsNotEnabled()
    }

    @Test
    fun savedNetworksAreCheckedEditedAndRemovedAndRecoveryStarts() {
        // Saves Home on the device with password "old" and verify false before the app connects,
        // so the app finds one saved network.
        victor.handle(JSONObject().put("cmd", "wifi").put("operation", "save").put("ssid", "Home").put("password", "old").put("verify", false))
        openWifi()
        rule.onNodeWithText("Check saved networks").performClick()
        rule.waitForText("WPA2 • Wrong password")
        // Home is reported with a wrong password because the stored "old" differs from the nearby
        // network's "secret".
        rule.onNodeWithText("Checked 1 saved networks.").assertExists()

        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithText("Edit network").assertExists()
        rule.onNodeWithText("Password").performTextInput("secret")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("WPA2 • Connected")

        rule.onNodeWithContentDescription("Actions for Home").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.confirm("Delete")
        rule.waitForText("No saved networks")

        rule.onNodeWithText("Join Victor Recovery").assertIsEnabled().performClick()
        rule.waitFor { victor.list("logs").toString().contains("Recovery network Victor Recovery is open") }
    }
}
