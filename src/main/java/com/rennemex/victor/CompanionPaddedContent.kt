/*
 * Renders the padded body of the companion screen from the state JSON the device reports, plus the
 * few shared states that select screens and editors. When a device is present, it first shows any
 * running routine and an idle countdown. It then shows a failed response's error unless an editor
 * is open. Without a device it shows the connection panel, except when the Logs child is open.
 * Otherwise it picks a panel by the open child or the current page. The list rows and New buttons
 * write a JSON draft into editorSource and a kind into editorKind, and that pair is what the error
 * check reads back.
 */
package com.rennemex.victor

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.util.Locale

/**
 * Holds everything one frame of the body needs; invoke is called with the scaffold's inner
 * padding, and reading the State values inside it makes the body recompose when they change.
 */
internal class CompanionPaddedContent(
    private val device: JSONObject?,
    private val state: JSONObject,
    private val model: CompanionSessionOwner,
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val child: MutableState<String?>,
    private val editorSource: MutableState<String>,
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
            // Routine and idle rows exist only for a known device, since both come from the state
            // that a device reports.
            if (device != null) {
                val activeRoutine = state.optJSONObject("activeRoutine")
                if (activeRoutine != null) {
                    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                        ActiveRoutineCard(model, connected, activeRoutine)
                    }
                }
                // The row appears only when the key exists; optInt then yields 0 if the value is
                // not numeric.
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
                        // Sends the "interact" command through the model; the countdown text
                        // changes only when a new state arrives.
                        TextButton(onClick = { model.send("interact") }) {
                            Text("Idle reset")
                        }
                    }
                }
            }
            // optBoolean reads a missing "ok" as false, so a response without it shows optString's
            // empty text here; this is hidden while any editor kind is set.
            if (!response.value.optBoolean("ok") && editorKind.value == null) {
                Text(
                    text = response.value.optString("error"),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The Logs exception lets logs be read before any device connects, since this branch
            // would otherwise always replace them with the connection panel.
            if (device == null && child.value != "Logs") {
                ConnectionPanel(
                    state = state,
                    status = connection.value,
                    busy = connectionBusy.value,
                    simulator = state.optBoolean("simulator"),
                    onRetry = remember(model, permissions) {
                        {
                            // Retry rescans directly when the automatic simulator is in use,
                            // because no Bluetooth permission is needed then.
                            if (model.usesAutomaticSimulator) {
                                model.scan()
                            } else {
                                // Otherwise the retry goes through the permission launcher before
                                // any Bluetooth work.
                                requestBluetooth(model, permissions)
                            }
                        }
                    },
                    onLogs = remember(child) { { child.value = "Logs" } },
                    onSimulator = remember(model) { { model.setAutomaticSimulatorEnabled(!model.automaticSimulatorEnabled) } },
                    onCancel = remember(model) { model::disconnect },
                    onDemo = remember(model) { model::beginReviewDemo },
                    uiContract = model.uiContractActive,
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
                        onFirmware = { child.value = "Firmware" },
                    )
                    "Wi-Fi" -> WifiPanel(
                        model = model,
                        state = state,
                        device = device ?: JSONObject(),
                        onEdit = { wifiEditorSource.value = it },
                    )
                    "Firmware" -> FirmwarePage(
                        model = model,
                        state = state,
                        device = device,
                    )
                    "Logs" -> LogsPanel(model = model, state = state)
                    "Routines" -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        // A null device or missing array yields an empty list through orEmpty, so
                        // the empty message below shows instead of failing.
                        val routines = device?.array("routines")
                            ?.objects()
                            .orEmpty()
                        // The New button stays first whether or not routines exist, so an empty
                        // list can still gain its first routine.
                        item { NewEntityButton("Routine", editorSource, editorKind) }
                        if (routines.isEmpty()) {
                            item { Text("No routines reported.", modifier = Modifier.padding(16.dp)) }
                        }
                        // Lazy keys must be unique, so each routine needs a distinct id; two
                        // routines without an id would both key as 0.
                        items(routines.size, key = { position -> routines[position].optLong("id") }) { position ->
                            RoutineItem(routines[position], state, editorSource, editorKind)
                        }
                    }
                    "Tags" -> LazyColumn {
                        // Built the same way as routines, with a null device giving no tags.
                        val tags = device?.array("tags")
                            ?.objects()
                            .orEmpty()
                        item { NewEntityButton("Tag", editorSource, editorKind) }
                        if (tags.isEmpty()) {
                            item { Text("No NFC tags stored.", modifier = Modifier.padding(16.dp)) }
                        }
                        // Tags follow the same key rule, one distinct id per tag.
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

/** Opens the entity editor on an empty draft, which it treats as new (id 0). */
@Composable
internal fun NewEntityButton(kind: String, editorSource: MutableState<String>, editorKind: MutableState<String?>) {
    // The kind string doubles as the editor selector ("Routine" or "Tag"), and Locale.ROOT keeps
    // the label lowercasing the same on every device locale, giving "New routine" or "New tag".
    Button({ editorSource.value = "{}"; editorKind.value = kind }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { Text("New ${kind.lowercase(Locale.ROOT)}") }
}

/** One routine with its schedules; tapping it opens the routine editor. */
@Composable
internal fun RoutineItem(routine: JSONObject, state: JSONObject, editorSource: MutableState<String>, editorKind: MutableState<String?>) {
    // Schedules are read from the state's own device object, not from a passed device, and matched
    // by routineId; a routine with id 5 keeps only schedules whose routineId is 5, and missing ids
    // on both sides compare as 0.
    val schedules = state.optJSONObject("device")?.array("schedules")?.objects().orEmpty().filter { it.optLong("routineId") == routine.optLong("id") }
    // Each schedule becomes one line, so hour 7 and minute 5 render as "07:05 · " followed by
    // scheduleDays' text; with no schedules the supporting slot is left null.
    ListItem(
        headlineContent = { Text(routine.optString("label")) },
        modifier = Modifier.clickable { editorSource.value = routine.toString(); editorKind.value = "Routine" },
        supportingContent = if (schedules.isEmpty()) null else {
            { Text(schedules.joinToString("\n") { "%02d:%02d · %s".format(it.optInt("hour"), it.optInt("minute"), scheduleDays(it)) }) }
        },
    )
}

/** One stored NFC tag; tapping it opens the tag editor. */
@Composable
internal fun TagItem(tag: JSONObject, editorSource: MutableState<String>, editorKind: MutableState<String?>) {
    // The uid is shown in monospace so that its characters line up.
    ListItem(
        headlineContent = { Text(tag.optString("name")) },
        modifier = Modifier.clickable { editorSource.value = tag.toString(); editorKind.value = "Tag" },
        supportingContent = { Text(tag.optString("uid"), fontFamily = FontFamily.Monospace) },
    )
}

/** The routine Victor is running, as it reports it, with a button that stops it. */
@Composable
internal fun ActiveRoutineCard(model: CompanionSessionOwner, connected: Boolean, activeRoutine: JSONObject) {
    // The weighted column takes all width the button leaves, so Stop always sits at the row's end.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Running: ${activeRoutine.optString("label")}", fontWeight = FontWeight.SemiBold)
            // optInt gives 0 for a missing remainingSeconds, and that 0 is what durationText
            // receives.
            Text("${activeRoutine.optString("step")} · ${durationText(activeRoutine.optInt("remainingSeconds"))} left")
        }
        // Stop is disabled while disconnected, although the card stays visible whenever a routine
        // is reported.
        TextButton({ model.send("stopRoutine") }, enabled = connected) { Text("Stop") }
    }
}
