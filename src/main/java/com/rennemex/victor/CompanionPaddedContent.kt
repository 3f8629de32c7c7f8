package com.rennemex.victor

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Composes the area inside the scaffold's padding. Which panel shows is chosen from the open child
 * screen, then the page, and only once a device object is present; with no device, everything
 * except the log screen gives way to the connection panel.
 */
internal class CompanionPaddedContent(
    private val device: JSONObject?,
    private val state: JSONObject,
    private val model: CompanionSessionOwner,
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val child: MutableState<String?>,
    private val editorSource: MutableState<String?>,
    private val editorKind: MutableState<String?>,
    private val wifiEditorSource: MutableState<String?>,
    private val connected: Boolean,
    private val response: State<JSONObject>,
    private val connection: State<String>,
    private val connectionBusy: State<Boolean>,
    private val page: MutableState<String>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (device != null) {
                // The routine card appears only when the state carries an "activeRoutine" object.
                val activeRoutine = state.optJSONObject("activeRoutine")
                if (activeRoutine != null) {
                    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                        ActiveRoutineCard(model, connected, activeRoutine)
                    }
                }
                // The countdown row appears only while the state reports "idleSeconds"; optInt
                // would render 0 if the value were not numeric.
                if (state.has("idleSeconds")) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = "Disconnecting in ${state.optInt("idleSeconds")}s",
                            modifier = Modifier.align(Alignment.CenterVertically),
                        )
                        // The click lambda is remembered per model so the button keeps the same
                        // callback across recompositions of the countdown text.
                        remember(model) {
                            {
                                // Sending "interact" counts as activity and restarts the idle
                                // countdown.
                                model.send("interact")
                            }
                        }.let { onClick ->
                            androidx.compose.material3.TextButton(onClick = onClick) {
                                Text("Idle reset")
                            }
                        }
                    }
                }
            }
            // A failed response is hidden while an editor is open, so the error line does not
            // stack above the editor. A response without an "ok" key counts as failed, and
            // optString yields an empty string when "error" is absent.
            if (!response.value.optBoolean("ok") && editorKind.value == null) {
                androidx.compose.material3.Text(
                    text = response.value.optString("error"),
                    modifier = Modifier.Companion.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Logs stay reachable without a device, so the log screen is the one child that can
            // override the connection panel.
            if (device == null && child.value != "Logs") {
                ConnectionPanel(
                    state = state,
                    connection = connection.value,
                    connectionBusy = connectionBusy.value,
                    usesAutomaticSimulator = model.usesAutomaticSimulator,
                    onConnect = remember(model, permissions) {
                        {
                            // The simulator needs no Bluetooth permissions, so it scans straight
                            // away; a real connection first goes through the permission request.
                            if (model.usesAutomaticSimulator) {
                                model.scan()
                            } else {
                                requestBluetooth(model, permissions)
                            }
                        }
                    },
                    onUiContractReset = remember(model) { model::uiContractReset },
                    onLogs = remember(child) { { child.value = "Logs" } },
                    onToggleSimulator = remember(model) { model::toggleSimulator },
                    onReconnect = remember(model) { model::reconnect },
                    uiContractActive = model.uiContractActive,
                )
            } else {
                // An open child screen takes precedence over the selected page.
                when (child.value ?: page.value) {
                    "Settings" -> SettingsPanel(
                        model = model,
                        state = state,
                        device = device ?: JSONObject(),
                        onWifi = { child.value = "Wi-Fi" },
                        onBackups = { child.value = "Backups" },
                    )
                    "Wi-Fi" -> WifiPanel(
                        model = model,
                        state = state,
                        device = device ?: JSONObject(),
                        openEditor = { wifiEditorSource.value = it },
                    )
                    "Firmware" -> FirmwarePage(
                        model = model,
                        state = state,
                        device = device,
                    )
                    "Logs" -> LogsPanel(model = model, state = state)
                    "Routines" -> LazyColumn(
                        modifier = Modifier.Companion.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        // A missing device or "routines" array collapses to an empty list, which
                        // then shows the placeholder row.
                        val routines = device?.array("routines")
                            ?.objects()
                            .orEmpty()
                        if (routines.isEmpty()) {
                            item { Text("No routines reported.", modifier = Modifier.Companion.padding(16.dp)) }
                        }
                        // Keys come from the routine "id". A routine without one gets 0 from
                        // optLong, and two such entries would share a key, which LazyColumn
                        // rejects.
                        items(routines.size, key = { position -> routines[position].optLong("id") }) { position ->
                            RoutineItem(routines[position], state, editorSource, editorKind)
                        }
                    }
                    "Tags" -> LazyColumn {
                        // A missing device or "tags" array yields an empty list and the
                        // placeholder text.
                        val tags = device?.array("tags")
                            ?.objects()
                            .orEmpty()
                        if (tags.isEmpty()) {
                            item { Text("No NFC tags stored.", modifier = Modifier.Companion.padding(16.dp)) }
                        }
                        // Same keying rule as routines: tags missing an "id" all map to 0 and must
                        // stay unique.
                        items(tags.size, key = { position -> tags[position].optLong("id") }) { position ->
                            TagItem(tags[position], editorSource, editorKind)
                        }
                    }
                    "Backups" -> BackupPanel(model = model, state = state)
                }
            }
        }
    }
}
