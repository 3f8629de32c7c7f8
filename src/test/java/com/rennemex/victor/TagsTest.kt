/*
 * Manages tags in the demo. The tags tab lists the demo's tags with their UIDs. A new tag needs
 * both a name and a typed sample UID before Save is enabled, and an existing tag's name is
 * replaced in its editor. Deleting one tag leaves the others listed.
 */
package com.rennemex.victor

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TagsTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun tagsAreListedCreatedRenamedAndDeleted() {
        rule.enterDemo()
        rule.onNodeWithTag("contract.navigation.tags").performClick()
        rule.onNodeWithText("04:A2:19:7C").assertExists()

        rule.onNodeWithText("New tag").performClick()
        rule.onNodeWithText("Enter a sample UID for this demo. Scanning physical tags requires Victor.").assertExists()
        rule.onNodeWithText("Name").performTextInput("Kitchen")
        // A name alone keeps Save disabled; the UID is required too.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithText("UID").performTextInput("04:77:88:99")
        rule.onNodeWithText("Save").performClick()
        rule.waitForEditorClosed()
        rule.onNodeWithText("Kitchen").assertExists()

        rule.onNodeWithText("Desk").performClick()
        // The editor's name field is found by its current value and replaced rather than appended
        // to.
        rule.onNodeWithText("Desk").performTextReplacement("Office desk")
        rule.onNodeWithText("Save").performClick()
        rule.waitForEditorClosed()
        rule.onNodeWithText("Office desk").assertExists()

        rule.onNodeWithText("Bathroom").performClick()
        rule.onNodeWithText("Delete tag").performClick()
        rule.confirm("Delete")
        rule.waitForNoText("Bathroom")
        // The tag created earlier in this test is still listed after another one is deleted.
        rule.onNodeWithText("Kitchen").assertExists()
    }
}
