/*
 * Checks the activity's start screens and its demo: the connection panel after a denied
 * permission, the hidden demo entry, demo edits that are forgotten on exit, demo settings with
 * hardware-only controls disabled, and the error text for an action the core does not know. A
 * second class launches with the uiContract extra and checks that no permission request is made.
 */
package com.rennemex.victor

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun startsOnTheConnectionPanelAndRevealsTheDemo() {
        rule.onNodeWithTag("contract.connection.title").assertExists()
        // Denying the permission leaves the panel showing the reason and Find Victor.
        rule.answerPermissions(granted = false)
        rule.onNodeWithText("Bluetooth permission was denied. Tap Try Again to allow it.").assertExists()
        rule.onNodeWithText("Find Victor").assertExists()
        // Five taps on the title reveal Explore demo.
        repeat(5) { rule.onNodeWithTag("contract.connection.title").performClick() }
        rule.onNodeWithText("Explore demo").assertExists()
    }

    @Test
    fun reviewDemoShowsSampleDataUntilExitAndForgetsItsEdits() {
        rule.enterDemo()
        rule.onNodeWithTag("contract.demo.banner").assertExists()
        rule.onNodeWithText("07:00 · Weekdays").assertExists()
        rule.onNodeWithTag("contract.navigation.tags").performClick()
        rule.onNodeWithText("Bedroom door").performClick()
        // The name field currently shows Bedroom door, so the text replacement targets it by that
        // text.
        rule.onNodeWithText("Bedroom door").performTextReplacement("Hall")
        rule.onNodeWithText("Save").performClick()
        rule.waitForEditorClosed()
        rule.onNodeWithText("Hall").assertExists()
        rule.onNodeWithTag("contract.demo.exit").performClick()
        rule.waitForText("Victor Link")
        rule.onNodeWithTag("contract.demo.banner").assertDoesNotExist()
        // A second demo session must not show the Hall rename from the first.
        rule.enterDemo(answerDiscovery = false)
        rule.onNodeWithTag("contract.navigation.tags").performClick()
        rule.onNodeWithText("Hall").assertDoesNotExist()
    }

    @Test
    fun settingsInTheDemo() {
        rule.enterDemo()
        rule.onNodeWithTag("contract.navigation.settings").performClick()
        rule.onNodeWithText("Physical buttons").assertExists()
        rule.onNodeWithText("Kill-Switch changes are local and require no Victor hardware.").assertExists()
        // Binding needs Victor hardware, so the control is disabled in the demo.
        rule.onNodeWithText("Bind next Victor tag").assertIsNotEnabled()
        rule.scrollTo("Demo session")
        rule.onNodeWithText("Demo session").assertExists()
        rule.onNodeWithText("Connect Wi-Fi").performClick()
        rule.onNodeWithText("Home").assertExists()
        rule.scrollTo("Join Victor Recovery")
        rule.onNodeWithText("Join Victor Recovery").assertIsNotEnabled()
    }

    @Test
    fun anActionTheCoreDoesNotKnowShowsItsError() {
        rule.enterDemo()
        // The unknown action name is passed to the core unchanged, and its error is shown as text.
        rule.session.send("frobnicate")
        rule.waitForText("Unknown action: frobnicate")
    }
}

@RunWith(AndroidJUnit4::class)
class UiContractStartTest {
    @get:Rule
    val rule = appRule { putExtra("uiContract", true) }

    @Test
    fun startsWithoutDiscoveryAndMarksTheDisabledTransport() {
        rule.onNodeWithTag("contract.transport.disabled").assertExists()
        rule.onNodeWithText("Find Victor").assertExists()
        // No permission was requested at all.
        assertNull(shadowOf(rule.activity).lastRequestedPermission)
    }
}
