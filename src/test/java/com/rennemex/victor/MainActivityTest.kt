package com.rennemex.victor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheConnectionPanelAndRevealsTheDemo() {
        rule.onNodeWithTag("contract.connection.title").assertExists()
        rule.answerBluetoothPermissions(granted = false)
        rule.onNodeWithText("Bluetooth permission was denied. Tap Try Again to allow it.").assertExists()
        rule.onNodeWithText("Find Victor").assertExists()
        repeat(5) { rule.onNodeWithTag("contract.connection.title").performClick() }
        rule.onNodeWithText("Explore demo").assertExists()
    }
}
