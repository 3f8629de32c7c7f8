package com.rennemex.victor

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.rennemex.victor.stubs.BleVictor
import com.rennemex.victor.stubs.VictorDevice
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/**
 * MainActivity under a compose rule. Robolectric keeps statics from test to test, and
 * AndroidViewModelFactory caches the first test's Application (and so its session): drop it first.
 */
fun appRule(extras: Intent.() -> Unit = {}): AppRule {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply(extras)
    return AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { scenarioRule ->
        lateinit var activity: MainActivity
        scenarioRule.scenario.onActivity { activity = it }
        activity
    }
}

val AppRule.session: CompanionSessionOwner get() = (activity.application as VictorApplication).session

/** The core's current state, as the screen sees it. */
val AppRule.state: JSONObject get() = session.response.value.getJSONObject("state")

/** Answers MainActivity's pending permission request, as the system dialog would. */
fun AppRule.answerPermissions(granted: Boolean) {
    waitForIdle()
    val request = shadowOf(activity).lastRequestedPermission
    val results = IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    runOnUiThread { activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results) }
    waitForIdle()
}

fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no editor page is open, as after a save that closes it. */
fun AppRule.waitForEditorClosed() = waitUntil(10_000) { onAllNodesWithTag("editor-page").fetchSemanticsNodes().isEmpty() }

fun AppRule.waitForNoText(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Waits, letting the main looper run, until the check holds. */
fun AppRule.waitFor(check: () -> Boolean) = waitUntil(10_000) { waitForIdle(); check() }

fun AppRule.waitForState(check: (JSONObject) -> Boolean) = waitFor { check(state) }

/** Opens the review demo the way a reviewer does: five taps on the title, then "Explore demo". */
fun AppRule.enterDemo(answerDiscovery: Boolean = true) {
    if (answerDiscovery) answerPermissions(granted = false)
    repeat(5) { onNodeWithTag("contract.connection.title").performClick() }
    onNodeWithText("Explore demo").performClick()
    waitForText("Morning routine")
}

fun AppRule.scrollTo(text: String) {
    onNode(hasScrollAction()).performScrollToNode(hasText(text))
}

/** Taps a button of the dialog on screen. */
fun AppRule.confirm(button: String) {
    onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()
}

/** Finds the device stand-in over Bluetooth the way a user does, and waits for its routines. */
fun AppRule.connectTo(victor: VictorDevice): BleVictor {
    val ble = BleVictor(victor, activity.application)
    answerPermissions(granted = true)
    waitForText("Scanning…")
    waitUntil(10_000) { ble.advertise() }
    waitForText(victor.list("routines").getJSONObject(0).getString("label"))
    return ble
}

/** Answers the document picker the screen opened with the given file, as the system picker would. */
fun AppRule.answerPicker(file: File) {
    waitForIdle()
    val started = shadowOf(activity).nextStartedActivityForResult
    runOnUiThread { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    waitForIdle()
}
