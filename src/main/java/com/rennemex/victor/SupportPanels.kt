/*
 * Compose screens for a Victor companion session: settings, backup and restore, logs, firmware,
 * the saved Wi-Fi list and the Wi-Fi editor. Each panel reads JSON snapshots (`state` for the
 * session, `device` for Victor's reported data) and renders from flags such as `connected`,
 * `reviewDemo`, `wifiBusy` and the `capabilities` object. User actions leave through
 * `model.send(command, fields)` or the backup import and export calls; no panel edits the JSON it
 * is given, so every result shows only once a new snapshot is passed in. `LocalReviewDemo`
 * separately drives the demo-only notes printed by `DemoScope`.
 */
package com.rennemex.victor

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import java.util.TimeZone

@Composable
internal fun SettingsPanel(
    model: CompanionSessionOwner,
    state: JSONObject,
    device: JSONObject,
    onWifi: () -> Unit,
    onBackups: () -> Unit,
    onFirmware: () -> Unit,
) {
    // Missing objects fall back to an empty `JSONObject`, so every later `opt` read yields false
    // or an empty string instead of throwing.
    val settings = device.optJSONObject("settings") ?: JSONObject()
    val caps = state.optJSONObject("capabilities") ?: JSONObject()
    val connected = state.optBoolean("connected")
    val reviewDemo = state.optBoolean("reviewDemo")
    // Plain `remember`: the pending remove confirmation is dropped if the panel leaves
    // composition.
    var confirmRemove by remember { mutableStateOf(false) }
    // `DisposableEffect(Unit)` captures its lambda once, so without this wrapper `onDispose` would
    // test the snapshot from the first composition rather than the latest one.
    val currentState by rememberUpdatedState(state)
    DisposableEffect(Unit) {
        onDispose {
            // Leaving the panel ends the standby preview, but only while Victor is connected and
            // no Wi-Fi join is running or waiting for confirmation.
            if (!currentState.optBoolean("wifiBusy") &&
                currentState.optBoolean("connected") &&
                !currentState.optBoolean("wifiConfirmation")
            ) {
                // Sent as its own `standbyMode` command, the same one the Standby toggle uses, not
                // as a `settings` write.
                model.send("standbyMode", fields = JSONObject().put("standbyMode", false))
            }
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            Section("Physical buttons") {
                PhysicalButtonSettings(settings, model, connected)
            }
        }
        item {
            Section("Security") {
                Text("Kill-Switch", fontWeight = FontWeight.SemiBold)
                Text(
                    "Only this tag can abort routines or return Victor to visual standby. Every write requires explicit confirmation.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The lambda is evaluated only in the review demo, so the note text costs nothing
                // in a live session.
                DemoScope { "Kill-Switch changes are local and require no Victor hardware." }
                if (!connected) {
                    Text("Connect Victor to bind a Kill-Switch.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // Binding needs the `killSwitch` capability and is refused in the demo; the
                    // panel only starts the bind, and the bound tag appears once `settings`
                    // reports a new `killSwitchUid`.
                    FilledTonalButton(
                        { model.send("startKillSwitchBind") },
                        enabled = caps.optBoolean("killSwitch") && !reviewDemo,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Bind next Victor tag") }
                    // An empty or missing `killSwitchUid` falls through `takeIf` to the elvis
                    // branch and shows the unbound message.
                    settings.optString("killSwitchUid").takeIf { it.isNotEmpty() }?.let { uid ->
                        Text(
                            "Current tag: $uid",
                            fontFamily = FontFamily.Monospace,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } ?: Text("No Kill-Switch bound.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Needs only the capability; the click opens the confirmation dialog and
                    // writes nothing by itself.
                    TextButton({ confirmRemove = true }, enabled = caps.optBoolean("killSwitch")) { Text("Remove Kill-Switch") }
                }
            }
        }
        // The Wi-Fi row is added only when Victor reports the `wifi` capability; the backup and
        // firmware rows are always listed.
        if (caps.optBoolean("wifi")) item { NavigationRow("Connect Wi-Fi", onWifi) }
        item { NavigationRow("Backup & restore", onBackups) }
        item { NavigationRow("Firmware", onFirmware) }
        item {
            Section("About") {
                // An absent or empty `version` prints as "Victor unknown".
                Text(
                    "Victor ${device.optString("version").ifEmpty { "unknown" }}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (state.optBoolean("simulator")) Text("Simulator session", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        item {
            Text(
                when {
                    // The demo check comes first, so a demo session that also reports `connected`
                    // still reads "Demo session".
                    reviewDemo -> "Demo session"
                    connected -> "Connected"
                    else -> "Not connected"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // Drawn after the list rather than inside an item, so the dialog is not tied to any list row.
    if (confirmRemove) ConfirmDelete(
        "Remove kill switch?",
        "This tag will no longer stop running routines.",
        { confirmRemove = false },
    ) {
        // Writes an empty `killSwitchUid`, the value the display check above shows as "No
        // Kill-Switch bound."
        model.send("settings", fields = JSONObject().put("killSwitchUid", ""))
        confirmRemove = false
    }
}

@Composable
private fun NavigationRow(title: String, onClick: () -> Unit) {
    // The whole row is the click target; the chevron's description repeats the title for
    // accessibility.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(onClick = onClick),
        trailingContent = { Icon(Icons.Default.ChevronRight, "Open $title") },
    )
}

@Composable
internal fun BackupPanel(model: CompanionSessionOwner, state: JSONObject) {
    val reviewDemo = state.optBoolean("reviewDemo")
    var restore by remember { mutableStateOf(false) }
    // `OpenDocument` hands back null when the picker is cancelled, so nothing is imported in that
    // case.
    val imports = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        it?.let(model::importBackup)
    }
    // `CreateDocument` also returns null on cancel; the chosen URI goes to `exportBackup`, which
    // writes the file there.
    val exports = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
        it?.let(model::exportBackup)
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { DemoScope { "Backup and restore are managed locally. Restore imports into this sample session." } }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Save every supported routine, schedule, tag and settings change now.")
                // The name is only the picker's suggestion; the user may pick another name or
                // folder.
                Button({ exports.launch("victor-backup.json") }) { Text("Export backup") }
                // The filter lets the picker offer only documents typed as JSON.
                OutlinedButton({ imports.launch(arrayOf("application/json")) }) {
                    Text(if (reviewDemo) "Import into demo" else "Validate and import")
                }
            }
        }
        // The summary and restore button appear only once the session state holds a `backup`
        // object.
        state.optJSONObject("backup")?.let { backup ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    BackupSummary(backup)
                    // Only opens the dialog; the `restore` command is sent from its confirm
                    // button.
                    Button({ restore = true }) { Text(if (reviewDemo) "Import into demo" else "Restore backup") }
                }
            }
        }
        // Each warning string becomes its own list item in the warning colour.
        val warnings = state.array("warnings")
        for (index in 0 until warnings.length()) {
            item { Text(warnings.optString(index), color = Warning) }
        }
        item { Text("Bluetooth, Wi-Fi, Kill-Switch, touch-wake, creation mode and logs are excluded.", color = DeviceMuted) }
    }
    // `restore` carries no fields, so it applies whatever backup the session currently holds, the
    // one summarised above.
    if (restore) AlertDialog(
        { restore = false },
        confirmButton = { TextButton({ model.send("restore"); restore = false }) { Text(if (reviewDemo) "Import" else "Restore") } },
        dismissButton = { TextButton({ restore = false }) { Text("Cancel") } },
        title = { Text(if (reviewDemo) "Import into demo?" else "Restore backup?") },
        text = {
            Text(
                if (reviewDemo) {
                    "Replace this demo session’s sample data with the backup? No Victor is connected."
                } else {
                    "Replace Victor’s routines, schedules, tags and supported settings with this backup?"
                },
            )
        },
    )
}

@Composable
internal fun LogsPanel(model: CompanionSessionOwner, state: JSONObject) {
    val context = LocalContext.current
    // Plain log lines; optional structured entries come from `logDetails`.
    val logs = state.array("logs")
    // Plain `remember`, so the Details filter resets each time the panel re-enters composition.
    var detailLog by remember { mutableStateOf(false) }
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton({ model.send("clearLogs") }) { Text("Clear") }
            FilterChip(detailLog, { detailLog = !detailLog }, label = { Text("Details") })
            IconButton({
                // Every line is joined with newlines, uncut by the two-line display limit below;
                // for example, three lines become one text of three lines.
                val text = (0 until logs.length()).joinToString("\n") { logs.getString(it) }
                // The chooser lets the user pick any app that accepts plain text.
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Export logs"))
            }) { Icon(Icons.Default.Share, "Export logs") }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty message depends only on `logs`; detail cards can still follow it.
            if (logs.length() == 0) item { Text("No log lines.", color = DeviceMuted) }
            for (index in 0 until logs.length()) {
                // Each line is clipped to two lines with an ellipsis; the full text is only in the
                // export.
                item { Text(logs.getString(index), fontFamily = FontFamily.Monospace, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
            // Detail cards are appended after all plain lines, never interleaved with them.
            if (detailLog) items(state.array("logDetails").objects()) { entry ->
                Card {
                    // A missing `message` shows as an empty card, and a non-string value is
                    // printed with `toString()`.
                    Text(entry.opt("message")?.toString().orEmpty(), Modifier.padding(8.dp), fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

@Composable
internal fun FirmwarePage(model: CompanionSessionOwner, state: JSONObject, device: JSONObject?) {
    val generation = state.optLong("generation")
    // Keyed on `generation`, so the check runs on first display and again each time the session's
    // generation value changes.
    LaunchedEffect(generation) {
        // `== true` treats both a missing `capabilities` object and a false `ota` as no update
        // support; an existing `firmwareAsset` skips the request.
        if (state.optJSONObject("capabilities")?.optBoolean("ota") == true &&
            !state.has("firmwareAsset")
        ) {
            model.send("firmwareCheck", fields = JSONObject().put("appVersion", BuildConfig.VERSION_NAME))
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The demo card goes above the real firmware panel, which is still shown.
        if (state.optBoolean("reviewDemo")) item { FirmwareDemoCard() }
        if (state.optBoolean("simulator")) item {
            Card { Column(Modifier.padding(12.dp)) { Text("Rehearsal counters", fontWeight = FontWeight.SemiBold); Text("Succeeded: 1", fontFamily = FontFamily.Monospace); Text("Failed: 0", fontFamily = FontFamily.Monospace) } }
        }
        // All update controls live in `FirmwarePanel`; this page only adds the card frame and the
        // demo and simulator cards.
        item {
            Card {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FirmwarePanel(model, state, device)
                }
            }
        }
    }
}

@Composable
internal fun WifiPanel(
    model: CompanionSessionOwner,
    state: JSONObject,
    device: JSONObject,
    onEdit: (String) -> Unit,
) {
    // A missing `wifi` object gives an empty list through the empty-object fallback.
    val wifi = device.optJSONObject("wifi") ?: JSONObject()
    val busy = state.optBoolean("wifiBusy")
    val reviewDemo = state.optBoolean("reviewDemo")
    // Holds the SSID waiting for delete confirmation; null means no dialog.
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (reviewDemo) item { DemoScope { "Saved networks, scans and join changes are sample-session data." } }
        item { Text("Join networks", fontWeight = FontWeight.SemiBold); Text("Networks are verified before credentials are saved. The same network list controls recovery mode." ,color= DeviceMuted)}
        val credentials = wifi.array("credentials").objects()
        item { WifiPanelNetworksHeader(busy, credentials, wifi, onEdit)(this) }
        if (credentials.isEmpty()) item { Text("No saved networks",color= DeviceMuted) }
        // Lazy-list keys must be unique, so this relies on each saved SSID appearing once; keying
        // keeps each row's menu state with its network when the list changes.
        items(credentials, key = { it.optString("ssid") }) { network ->
            var menu by remember { mutableStateOf(false) }
            // An empty `security` reads "Saved" and the status gets a capital first letter, for
            // example security "WPA2" and status "connected" give "WPA2 • Connected".
            ListItem({ Text(network.optString("ssid")) }, supportingContent = { Text("${network.optString("security").ifEmpty { "Saved" }} • ${network.optString("status").replaceFirstChar { it.uppercase() }}") }, trailingContent = {
                if (network.optInt("supported") != 0) {
                    Box {
                    // `optInt` gives 0 for a missing `supported`, so such networks count as
                    // unsupported and get no menu or click.
                    IconButton({ menu = true }, enabled = !busy && !reviewDemo) { Icon(Icons.Default.MoreVert, "Actions for ${network.optString("ssid")}") }
                    // Delete only records the SSID; the `remove` command waits for the
                    // confirmation dialog below.
                    DropdownMenu(menu, { menu = false }) { DropdownMenuItem({ Text("Edit") }, { menu = false; onEdit(network.optString("ssid")) }); DropdownMenuItem({ Text("Delete") }, { menu = false; pendingDelete = network.optString("ssid") }) }
                }
                } else Text("Unsupported",color= DeviceMuted)
            }, modifier = Modifier.fillMaxWidth().clickable(enabled = network.optInt("supported") != 0) { onEdit(network.optString("ssid")) }, colors = ListItemDefaults.colors(containerColor = Color.Transparent))
        }
        // The two helper calls produce item content that is then invoked with this item scope.
        item { WifiPanelCheckSavedButton(busy, reviewDemo, credentials, model)(this) }
        item { WifiPanelStatus(busy, state)(this) }
        // Recovery is refused while a Wi-Fi operation runs or in the demo.
        item { Button({ model.send("startRecovery") }, enabled = !busy && !reviewDemo, modifier = Modifier.fillMaxWidth()) { Text("Join Victor Recovery") }}
        item { Text("Recovery opens Victor Setup in `http://10.42.0.1`. Adding another network does not require it.",color= DeviceMuted)}
    }
    // Both outcomes reset `pendingDelete`, so the dialog closes after a confirm as well as a
    // cancel.
    pendingDelete?.let { ssid -> ConfirmDelete("Remove Wi-Fi network?", ssid, { pendingDelete = null }) { model.send("wifi", fields = JSONObject().put("operation", "remove").put("ssid", ssid)); pendingDelete = null } }
}

@Composable
internal fun WifiEditor(existing: String, model: CompanionSessionOwner, state: JSONObject, onDismiss: () -> Unit) {
    // `Main.immediate` delivers responses without an extra dispatch when already on the main
    // thread.
    val response by model.response.collectAsState(Dispatchers.Main.immediate)
    // The SSID survives recreation through `rememberSaveable`, while the password stays only in
    // memory and is not written to saved state.
    var ssid by rememberSaveable { mutableStateOf(existing) }
    var password by remember { mutableStateOf("") }
    var revealed by remember { mutableStateOf(false) }
    // Saveable so that, after recreation, a save already under way still closes the editor when it
    // succeeds and still shows "Verifying and saving…".
    var submitted by rememberSaveable { mutableStateOf(false) }
    val busy = state.optBoolean("wifiBusy")
    val reviewDemo = state.optBoolean("reviewDemo")
    // Adding a network scans once on entry; editing skips it, as do a busy session and the demo.
    LaunchedEffect(Unit) { if (existing.isEmpty() && !busy && !reviewDemo) model.send("wifi", fields = JSONObject().put("operation", "scan")) }
    // Closes only for the editor's own save: typed " Home " trims to "Home" and matches a
    // `wifiSaved` of "Home", while a saved name from an earlier save leaves the editor open.
    LaunchedEffect(state.optString("wifiSaved")) { if (submitted && state.optString("wifiSaved") == ssid.trim()) { password = ""; onDismiss() } }
    // Back is ignored while busy; otherwise a live session is told to `dismiss` before closing,
    // and Save needs a non-blank SSID, a live session and no running operation.
    EditorPage(if (existing.isEmpty()) "Add network" else "Edit network", {
        if (!busy) {
            if (!reviewDemo) model.send("wifi", fields = JSONObject().put("operation", "dismiss"))
            onDismiss()
        }
    }, enabled = !busy && !reviewDemo && !ssid.isBlank(), onSave = { submitted = true; model.send("wifi", fields = JSONObject().put("operation", "save").put("ssid", ssid).put("password", password).put("timeZone", TimeZone.getDefault().id)) }) {
        // `ok` defaults to true, so a response without that key shows no error.
        if (!response.optBoolean("ok", true)) Text(response.optString("error"), color = MaterialTheme.colorScheme.error)
        // When editing, the SSID is read-only, so only the password can change.
        OutlinedTextField(ssid, { ssid = it }, Modifier.fillMaxWidth(), enabled = !busy, readOnly = existing.isNotEmpty(), label = { Text("Network name (SSID)") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !busy, visualTransformation = if (revealed) VisualTransformation.None else PasswordVisualTransformation(), label = { Text("Password") }, singleLine = true, trailingIcon = { IconButton({ revealed = !revealed }) { Icon(if (revealed) Icons.Default.VisibilityOff else Icons.Default.Visibility, if (revealed) "Hide password" else "Show password") } })
        Text(if (existing.isEmpty()) "Choose a nearby network or enter its name. Leave the password empty only for an open network." else "Enter the password to save. The current password is never shown.",style= MaterialTheme.typography.bodySmall)
        if (existing.isEmpty()) {
            SectionLabel("Nearby networks")
            OutlinedButton({ model.send("wifi", fields = JSONObject().put("operation", "scan")) },enabled= !busy && !reviewDemo) { Text("Scan again") }
            // Scan results show only when adding, and only if the session holds a `wifiResult`
            // with `networks`.
            state.optJSONObject("wifiResult")?.array("networks")?.let { networks ->
                for (network in networks.objects()) {
                    // Rows are selectable only while idle and for networks with a nonzero
                    // `supported`; the row and its radio button both set the same `ssid`.
                    val selectable = !busy && network.optInt("supported") != 0
                    ListItem(
                        { Text(network.optString("ssid")) },
                        Modifier.clickable(enabled = selectable) { ssid = network.optString("ssid") },
                        supportingContent = { Text(network.optString("networkSecurity")) },
                        leadingContent = { Icon(Icons.Default.Wifi, null) },
                        trailingContent = { RadioButton(ssid == network.optString("ssid"), { ssid = network.optString("ssid") }, enabled = selectable) },
                    )
                }
            }
        }
        // The busy caption depends on `submitted`: after Save it describes verification, otherwise
        // a scan.
        if (busy) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text(if (submitted) "Verifying and saving…" else "Scanning…") }
        // With no `wifiResult` this prints an empty line.
        Text(state.optJSONObject("wifiResult")?.optString("message", "") ?: "")
        Text(if (reviewDemo) "Sample networks only. Wi-Fi changes require a connected Victor." else "Victor checks the connection before saving.",style= MaterialTheme.typography.bodySmall)
    }
    // No local flag controls the dialog; it closes only after the session drops `wifiFailure` in
    // response to `saveAnyway` or `dismiss`.
    if (state.has("wifiFailure")) AlertDialog(
        { model.send("wifi", fields = JSONObject().put("operation", "dismiss")) },
        confirmButton = { TextButton({ model.send("wifi", fields = JSONObject().put("operation", "saveAnyway")) }) { Text("Save anyway") } },
        dismissButton = { TextButton({ model.send("wifi", fields = JSONObject().put("operation", "dismiss")) }) { Text("Cancel") } },
        title = { Text("Could not verify $ssid") },
        text = { Text(state.optString("wifiFailure")) },
    )
}

/** Text colour of warnings, such as what a backup import leaves out. */
internal val Warning = Color(0xFF9A5B00)

/** Text colour of secondary notes. */
internal val DeviceMuted = Color(0xFF5F6368)

/** Whether the session is the review demo; CompanionScreen provides it. */
internal val LocalReviewDemo = compositionLocalOf { false }

/** A titled card grouping related settings. */
@Composable
internal fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** A note shown only in the review demo, saying how the demo treats this part. */
@Composable
internal fun DemoScope(text: () -> String) {
    // `text` is called only in the demo, so callers can build the note lazily.
    if (LocalReviewDemo.current) Text(text(), color = DeviceMuted, style = MaterialTheme.typography.bodySmall)
}

/** Victor's main button: touch wake, the lock while routines run and the standby preview. */
@Composable
internal fun PhysicalButtonSettings(settings: JSONObject, model: CompanionSessionOwner, connected: Boolean) {
    // Returns before any toggle is drawn while Victor is disconnected.
    if (!connected) {
        Text("Connect Victor to change its button settings.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    ToggleRow("Touch wake", settings.optBoolean("touchWake")) { model.send("settings", fields = JSONObject().put("touchWake", it)) }
    ToggleRow("Lock buttons during routines", settings.optBoolean("buttonLock")) { model.send("settings", fields = JSONObject().put("buttonLock", it)) }
    // Standby uses the separate `standbyMode` command, which `SettingsPanel` also sends when it is
    // left.
    ToggleRow("Standby mode", settings.optBoolean("standbyMode")) { model.send("standbyMode", fields = JSONObject().put("standbyMode", it)) }
}

/** What an imported backup holds. */
@Composable
internal fun BackupSummary(backup: JSONObject) {
    Text("Backup from Victor ${backup.optString("version").ifEmpty { "unknown" }}", fontWeight = FontWeight.SemiBold)
    // Each count is the length of the named array, so for example 4 routines, 2 schedules and 0
    // tags read "4 routines · 2 schedules · 0 tags".
    Text("${backup.array("routines").length()} routines · ${backup.array("schedules").length()} schedules · ${backup.array("tags").length()} tags")
}

/** Shown in the review demo in place of a real firmware update. */
@Composable
internal fun FirmwareDemoCard() {
    Card { Text("Firmware updates need a connected Victor. Nothing is installed in this demo.", Modifier.padding(12.dp)) }
}
