/*
 * Shows firmware status from a JSON state snapshot and the connected device object, and sends
 * commands through the model. While a transfer is active it shows progress and a cancel command.
 * Otherwise it offers an update check and, when an asset is listed, an install button that opens a
 * confirmation dialog first. The check and install buttons are enabled only when capabilities.ota
 * is true. On API 33 and above, confirming asks for notification permission and installFirmware
 * runs from the permission callback; older versions call it directly.
 */
package com.rennemex.victor

import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import org.json.JSONObject

@Composable
fun FirmwarePanel(model: CompanionSessionOwner, state: JSONObject, victor: JSONObject?) {
    // A missing firmware object falls back to an empty one, so optBoolean gives false and the idle
    // branch shows, and the message is blank.
    val firmware = state.optJSONObject("firmware") ?: JSONObject()
    val asset = state.optJSONObject("firmwareAsset")
    val capabilities = state.optJSONObject("capabilities")
    // A missing capabilities object or ota key counts as locked, which disables both buttons.
    val otaUnlocked = capabilities?.optBoolean("ota") == true
    val pendingInstall = remember { mutableStateOf(false) }
    // The install starts whether or not the notification permission was granted.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.installFirmware() }
    Text("Firmware", modifier = Modifier.testTag("contract.firmware.screen"), style = MaterialTheme.typography.titleLarge)
    // A null victor means no device is connected, so the fallback text shows instead.
    Text("Installed: ${victor?.optString("firmwareVersion") ?: "Connect Victor first"}")
    Text("Target: ${victor?.optString("hardwareTarget") ?: "Unknown"}")
    Text(firmware.optString("message"))
    if (firmware.optBoolean("active")) {
        // Progress is a fraction that defaults to 0.0; for example, 0.5 fills half the bar.
        LinearProgressIndicator(progress = { firmware.optDouble("progress", 0.0).toFloat() })
        Text("${firmware.optInt("bytesTransferred")} / ${firmware.optInt("totalBytes")} bytes")
        OutlinedButton(onClick = { model.send("firmwareCancel") }) { Text("Cancel after transfer ends") }
    } else {
        OutlinedButton(onClick = { model.send("firmwareCheck", fields = JSONObject().put("appVersion", BuildConfig.VERSION_NAME)) }, enabled = otaUnlocked) { Text("Check for updates") }
        asset?.let {
            Text("Available: ${it.optString("version")} · ${it.optInt("sizeBytes")} bytes")
            Button(onClick = { pendingInstall.value = true }, modifier = Modifier.testTag("contract.firmware.install"), enabled = otaUnlocked) { Text("Install firmware") }
        }
    }
    if (pendingInstall.value) {
        // The title reads asset again, so the version is blank if the asset is absent.
        AlertDialog(onDismissRequest = { pendingInstall.value = false }, title = { Text("Install firmware ${asset?.optString("version") ?: ""}?") },
            text = { Text("Keep Victor nearby until the transfer finishes.") },
            confirmButton = { TextButton(onClick = {
                pendingInstall.value = false
                if (Build.VERSION.SDK_INT >= 33) notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS) else model.installFirmware()
            }) { Text("Install") } },
            dismissButton = { TextButton(onClick = { pendingInstall.value = false }) { Text("Cancel") } })
    }
}
