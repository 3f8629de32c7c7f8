package com.rennemex.victor

import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import org.robolectric.Shadows.shadowOf

/** Answers MainActivity's pending Bluetooth permission request, as the system dialog would. */
fun AndroidComposeTestRule<*, MainActivity>.answerBluetoothPermissions(granted: Boolean) {
    waitForIdle()
    val request = shadowOf(activity).lastRequestedPermission
    val results = IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    runOnUiThread { activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results) }
    waitForIdle()
}
