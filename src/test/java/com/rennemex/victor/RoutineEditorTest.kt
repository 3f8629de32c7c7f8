/*
 * Drives the demo's routine editor through its Compose screen and checks each edit in the
 * session's JSON state, not only on screen. The @Before step enters the demo, so every test starts
 * on the routine list with the same routines, groups, steps and schedules. Steps within a test run
 * in order, because each tap relies on the page the previous one opened. Saves reach the state
 * asynchronously, so they are awaited with waitForState or waitForText.
 */
package com.rennemex.victor

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class RoutineEditorTest {
    @get:Rule
    val rule = appRule()

    @Before
    fun openDemo() = rule.enterDemo()

    /**
     * Returns the routine in state.device.routines whose id matches, or null when none does;
     * optLong gives 0 for an entry without an id.
     */
    private fun routine(id: Long): JSONObject? = rule.state.getJSONObject("device").array("routines").objects().firstOrNull { it.optLong("id") == id }

    @Test
    fun routinesAreListedCreatedRenamedAndDeletedWithTheirSchedules() {
        rule.onNodeWithText("Evening wind-down").performClick()
        rule.onNodeWithTag("contract.routine.start").assertIsNotEnabled()
        // The wait below expects "Evening calm", so the saved label loses the surrounding spaces.
        rule.onNodeWithTag("contract.routine.title").performTextReplacement("  Evening calm  ")
        rule.onNodeWithText("Save").performClick()
        rule.waitForState { routine(2)?.optString("label") == "Evening calm" }
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Evening calm").assertExists()

        rule.onNodeWithText("New routine").performClick()
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithTag("contract.routine.title").performTextReplacement("Lunch")
        rule.onNodeWithText("Save").performClick()
        rule.waitForEditorClosed()
        rule.onNodeWithText("Lunch").assertExists()
        // The new routine is expected to receive id 3, next after the demo's routines with ids 1
        // and 2.
        assertEquals("Lunch", routine(3)?.optString("label"))

        rule.onNodeWithText("Morning routine").performClick()
        rule.scrollTo("Delete routine")
        rule.onNodeWithText("Delete routine").performClick()
        rule.onNodeWithText("This also deletes its schedules.").assertExists()
        rule.confirm("Delete")
        rule.waitForNoText("Morning routine")
        // Exactly one schedule remains and it belongs to routine 2, so the deleted routine's
        // schedules went with it.
        assertEquals(listOf(2L), rule.state.getJSONObject("device").array("schedules").objects().map { it.optLong("routineId") })
    }

    @Test
    fun stepsAndGroupsAreEditedAndSavedAfterEachChange() {
        rule.onNodeWithText("Morning routine").performClick()
        rule.onAllNodesWithText("Add step").onLast().performScrollTo().performClick()
        rule.waitForText("Done")
        rule.onNodeWithText("Back").performClick()
        // Leaving the new step without a tag keeps the page open and shows this hint.
        rule.onNodeWithText("Fill in the required fields.").assertExists()
        rule.onNodeWithText("Choose").performClick()
        rule.onNodeWithText("Desk").performClick()
        rule.onNodeWithText("Done").assertIsEnabled().performClick()
        // The new step gets id 5 and tagId 3, Desk's id, and is stored once Done is tapped, with
        // no routine-level Save.
        rule.waitForState { routine(1)!!.array("steps").objects().any { it.optLong("id") == 5L && it.optLong("tagId") == 3L } }

        // Reordering uses the handle's accessibility custom action "Move down", invoked on the UI
        // thread, instead of a drag.
        rule.onNodeWithContentDescription("Reorder Brush teeth").fetchSemanticsNode().config[SemanticsActions.CustomActions]
            .first { it.label == "Move down" }.let { action -> rule.runOnUiThread { action.action() } }
        // After one move down, the step with id 1 must be stored at position 1.
        rule.waitForState { routine(1)!!.array("steps").objects().first { it.optLong("id") == 1L }.optInt("position") == 1 }

        rule.onNodeWithText("Add group").performScrollTo().performClick()
        rule.waitForText("New group")
        rule.onNodeWithText("New group").performTextReplacement("Cool-down")
        // The time limit is typed as minutes:seconds, so "2:30" is stored as 2 × 60 + 30 = 150
        // seconds.
        rule.onNodeWithText("10:00").performTextReplacement("2:30")
        rule.onNodeWithText("Done").performClick()
        rule.waitForState { routine(1)!!.array("groups").objects().any { it.optString("label") == "Cool-down" && it.optInt("timeLimitSeconds") == 150 } }

        rule.onNodeWithText("Warm-up").performClick()
        rule.onNodeWithText("Delete group").performClick()
        rule.onNodeWithText("Child steps will move outside the group.").assertExists()
        rule.confirm("Delete")
        rule.waitForState { routine(1)!!.array("groups").objects().none { it.optString("label") == "Warm-up" } }
        // Every remaining step has parentId 0, which is where the deleted group's children end up.
        assertEquals(setOf(0L), routine(1)!!.array("steps").objects().map { it.optLong("parentId") }.toSet())
    }

    @Test
    fun aDragHeldStillInTheMiddleLeavesThePageWhereItWas() {
        rule.onNodeWithText("Morning routine").performClick()
        val page = rule.onNode(hasScrollAction() and hasAnyAncestor(hasTestTag("editor-page")))
        fun scroll() = page.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()
        val before = scroll()
        val handle = rule.onNodeWithContentDescription("Reorder Brush teeth")
        // A drag runs a frame loop, so the clock is driven by hand while it lasts.
        rule.mainClock.autoAdvance = false
        // The handle is pressed, moved 40 px down and held for 800 ms of frame time; an unchanged
        // scroll value shows that a drag resting mid-page starts no auto-scroll.
        handle.performTouchInput { down(center); moveBy(Offset(0f, 40f)) }
        rule.mainClock.advanceTimeBy(800)
        assertEquals(before, scroll())
        // The touch is cancelled and the clock is handed back, so later waits advance frames
        // again.
        handle.performTouchInput { cancel() }
        rule.mainClock.autoAdvance = true
    }

    @Test
    fun startTagsAreAddedAndRemovedFromTheEligibleTags() {
        rule.onNodeWithText("New routine").performClick()
        rule.onNodeWithText("Add a step or group before assigning a start tag.").assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Morning routine").performClick()
        rule.scrollTo("Add tag")
        rule.onNodeWithText("Add tag").performClick()
        rule.onNodeWithText("Desk").performClick()
        // Removes the first listed start tag; after Save the list must be exactly [3], Desk's id.
        rule.onAllNodesWithText("Remove")[0].performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitForState { routine(1)!!.array("startTagIds").longs() == listOf(3L) }
    }

    @Test
    fun schedulesAreCreatedEditedAndDeletedInsideTheRoutine() {
        rule.onNodeWithText("Evening wind-down").performClick()
        rule.scrollTo("Create schedule")
        rule.onNodeWithText("Create schedule").performClick()
        rule.waitForText("08:00")
        rule.onNodeWithText("08:00").performClick()
        rule.onNodeWithText("Edit schedule").assertExists()
        // Takes the last entry of device.schedules, which the test treats as the schedule it just
        // created.
        fun schedule() = rule.state.getJSONObject("device").array("schedules").objects().last()

        rule.onNodeWithText("08:00").performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(9, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        rule.waitForState { schedule().optInt("hour") == 9 && schedule().optInt("minute") == 15 }
        rule.onNodeWithText("Monday").performClick()
        rule.waitForState { schedule().optInt("days") == 2 }
        rule.onNodeWithText("Enabled").performClick()
        rule.waitForState { schedule().optInt("enabled") == 0 }
        rule.onNodeWithText("Once").performClick()
        rule.waitForState { schedule().optString("type") == "single" }
        rule.onNodeWithText("Date").assertExists()
        // The date button is found by the schedule's own date, zero-padded as year-month-day, for
        // example 2030-01-31.
        rule.onNodeWithText("%04d-%02d-%02d".format(schedule().optInt("year"), schedule().optInt("month"), schedule().optInt("day"))).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2030, 0, 31); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // DatePickerDialog counts months from 0 while the stored month counts from 1, so
        // updateDate(2030, 0, 31) is saved as month 1.
        rule.waitForState { schedule().optInt("year") == 2030 && schedule().optInt("month") == 1 && schedule().optInt("day") == 31 }

        rule.scrollTo("Delete schedule")
        rule.onNodeWithText("Delete schedule").performClick()
        rule.confirm("Delete")
        // Deleting the created schedule brings the count back to 2.
        rule.waitForState { rule.state.getJSONObject("device").array("schedules").length() == 2 }
        rule.onNodeWithText("Edit schedule").assertDoesNotExist()
    }
}
