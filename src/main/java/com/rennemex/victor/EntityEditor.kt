/*
 * Builds the Compose editor screens for tags, routines, schedules and their steps and groups, all
 * working on a JSON draft that is sent through the companion session to be saved. EntityEditor
 * holds the draft, the last saved JSON and the save counters in state. It shows one pane at a
 * time: the entity form, a node editor or a nested schedule editor. Edits reach the draft through
 * update, transformDraft callbacks and saveEntity. Structural changes to an existing routine are
 * saved at once, while other edits wait for an explicit save. EditorPage supplies the scaffold,
 * back handling and scroll viewport, and the small row composables at the end report user choices
 * by callback.
 */
package com.rennemex.victor

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compares two org.json values by content rather than identity. Objects need the same key set and
 * equal values per key, arrays need equal length and equal elements in order, and numbers are
 * compared as doubles, so 1 and 1.0 count as equal. saveEntity uses this to tell whether the value
 * it sends is still the current draft.
 */
internal fun sameJson(a: Any?, b: Any?): Boolean = when {
    a is JSONObject && b is JSONObject -> {
        val keys = a.keys().asSequence().toSet()
        keys == b.keys().asSequence().toSet() && keys.all { sameJson(a.opt(it), b.opt(it)) }
    }
    a is JSONArray && b is JSONArray -> a.length() == b.length() && (0 until a.length()).all { sameJson(a.opt(it), b.opt(it)) }
    // Integer 3 versus Long 3L, or 2 versus 2.0, both land here and compare equal.
    a is Number && b is Number -> a.toDouble() == b.toDouble()
    else -> a == b
}

/**
 * Full-screen scaffold for one editor form. The Back button and the system back gesture both call
 * onBack. The content is laid out in a vertically scrolling column with 12dp spacing.
 */
@Composable
internal fun EditorPage(title: String, onBack: () -> Unit, saveText: String? = "Save", enabled: Boolean = true, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val scroll = rememberScrollState()
    // Keyed on the scroll state, so the viewport object is rebuilt only when a new ScrollState is
    // created.
    val viewport = remember(scroll) { EditorViewport(scroll) }
    BackHandler(onBack = onBack)
    Scaffold(
        modifier = Modifier.fillMaxSize().testTag("editor-page"),
        topBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onBack) { Text("Back") }
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // A null label means the page has no save button.
                if (saveText != null) Button(onSave, enabled = enabled) { Text(saveText) }
            }
        },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        CompositionLocalProvider(LocalEditorViewport provides viewport) {
            // onGloballyPositioned sits before verticalScroll, so the recorded bounds are those of
            // the visible, scaffold-padded area rather than the full scrolled content. Children
            // read them through LocalEditorViewport.
            Column(
                Modifier.fillMaxSize().padding(padding).onGloballyPositioned { viewport.bounds = it.boundsInWindow() }.verticalScroll(scroll).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}

/**
 * The dialog does not hide itself: Delete only calls onConfirm, and Cancel or an outside tap calls
 * onDismiss. The caller must clear its own flag or leave composition.
 */
@Composable
internal fun ConfirmDelete(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onConfirm) { Text("Delete") } }, dismissButton = { TextButton(onDismiss) { Text("Cancel") } }, title = { Text(title) }, text = { Text(text) })
}

/**
 * Top-level editor for one entity of the given kind. Its panes are chosen from state: nodeKind
 * opens NodeEditor, scheduleJson opens a nested schedule editor, and otherwise the entity form is
 * shown. The delete dialog can appear over any of them.
 */
@Composable
internal fun EntityEditor(kind: String, source: JSONObject, device: JSONObject, caps: JSONObject, model: CompanionSessionOwner, state: JSONObject, error: String?, onDismiss: () -> Unit, onDelete: () -> Unit) {
    // Keyed on the source JSON string, so a new source resets the draft. The draft is saved as a
    // string and restored through EntityEditorDraftParser when the activity is recreated.
    val draft = rememberSaveable(source.toString(), stateSaver = Saver<JSONObject, String>(save = { it.toString() }, restore = EntityEditorDraftParser)) { mutableStateOf(source.copy()) }
    // Holds the JSON string of the last successful save; saveEntity overwrites it after each
    // success.
    val snapshot = rememberSaveable { mutableStateOf(source.toString()) }
    // Number of save requests still waiting for an answer.
    val pending = remember { mutableIntStateOf(0) }
    // True while a save that should close the editor is in flight. Like pending, it lives in plain
    // remember and starts over after recreation.
    val saving = remember { mutableStateOf(false) }
    val confirmingState = remember { mutableStateOf(false) }
    val nodeKindState = rememberSaveable { mutableStateOf<String?>(null) }
    // Nodes and schedules are kept as JSON strings so the open pane survives recreation through
    // rememberSaveable.
    val nodeJsonState = rememberSaveable { mutableStateOf("{}") }
    val scheduleJsonState = rememberSaveable { mutableStateOf<String?>(null) }
    var confirming by confirmingState
    var nodeKind by nodeKindState
    val nodeJson by nodeJsonState
    var scheduleJson by scheduleJsonState
    val paneState = rememberSaveableStateHolder()
    val connected = state.optBoolean("connected")
    // An id of 0 marks an entity that has not been saved yet. For example, kind "Tag" with id 0
    // gives the title "New tag", and an existing Routine whose label is blank gives "Routine".
    val newEntity = source.optLong("id") == 0L
    val visibleLabel = if (newEntity) "New ${kind.lowercase(Locale.ROOT)}" else if (kind == "Routine") draft.value.optString("label").ifBlank { "Routine" } else "Edit ${kind.lowercase(Locale.ROOT)}"
    val tagScanStarted = remember { mutableStateOf(false) }

    // Asks the session to apply a named structural operation to the draft. The callback stores the
    // result and, for an existing routine, saves it straight away.
    fun operation(name: String, nodeType: String = "steps", nodeId: Long = 0L, direction: Int = 0, parentId: Long = 0L) {
        model.transformDraft(draft.value, JSONObject().put("operation", name).put("kind", nodeType).put("nodeId", nodeId).put("direction", direction).put("parentId", parentId)) {
            draft.value = it
            saveExisting(kind, newEntity, connected, model, draft, pending, saving, onDismiss, snapshot, it)
        }
    }

    // Keyed on kind and id, so the tag scan starts once per entity. It starts only for a new tag
    // outside review demo mode whose uid is still blank. The DisposableEffect result comes from
    // EntityEditorDisposeEffect.
    DisposableEffect(kind, source.optLong("id")) {
        if (kind == "Tag" && newEntity && !state.optBoolean("reviewDemo") && draft.value.optString("uid").isBlank()) startTagScan(model, tagScanStarted, draft)
        EntityEditorDisposeEffect(kind, newEntity, state, model)
    }
    // Reruns when a scan starts or the scanResult in state changes. The uid is read from
    // model.response rather than from the state parameter, and an empty uid leaves the draft
    // untouched.
    LaunchedEffect(tagScanStarted.value, state.optJSONObject("scanResult")?.toString()) {
        if (kind == "Tag" && newEntity && tagScanStarted.value) {
            model.response.value.optJSONObject("state")?.optJSONObject("scanResult")?.optString("uid")?.takeIf { it.isNotEmpty() }?.let { uid -> draft.value = draft.value.copy().put("uid", uid) }
        }
    }
    val edited = draft.value
    // Save rules per kind: a Tag needs a name and a uid, a Routine needs a non-blank label, and
    // anything else, such as a Schedule, needs a routineId above 0.
    val canSave = when (kind) { "Tag" -> edited.optString("name").isNotBlank() && edited.optString("uid").isNotBlank(); "Routine" -> edited.optString("label").isNotBlank(); else -> edited.optLong("routineId") > 0 }
    if (nodeKind == null && scheduleJson == null) {
        // Wrapping the form in a SaveableStateProvider keeps its saveable state while a node or
        // schedule pane temporarily replaces it.
        paneState.SaveableStateProvider("entity") {
            EntityEditorContent(visibleLabel, newEntity, kind, state, device, caps, draft, tagScanStarted, error, connected, snapshot, canSave, pending, saving, nodeJsonState, nodeKindState, model, onDismiss, confirmingState, scheduleJsonState)()
        }
    }
    if (confirming) ConfirmDelete("Delete ${kind.lowercase(Locale.ROOT)}?", if (kind == "Routine") "This also deletes its schedules." else "This cannot be undone.", { confirming = false }) {
        confirming = false
        onDelete()
    }
    // The node pane replaces the node with the matching id in the draft's steps or groups array,
    // saves an existing routine, and then closes. Deleting goes through removeStep or removeGroup
    // using the id read from the stored node JSON.
    nodeKind?.let { type ->
        NodeEditor(type, JSONObject(nodeJson), device, { edit ->
            val updated = draft.value.copy().put(type, JSONArray(draft.value.array(type).objects().map { if (it.optLong("id") == edit.optLong("id")) edit else it }))
            draft.value = updated
            saveExisting(kind, newEntity, connected, model, draft, pending, saving, onDismiss, snapshot, updated)
            nodeKind = null
        }, {
            operation(if (type == "steps") "removeStep" else "removeGroup", type, JSONObject(nodeJson).optLong("id"))
            nodeKind = null
        })
    }
    // A schedule opens as a recursive EntityEditor of kind Schedule that shares the same model and
    // state. Dismissing it clears scheduleJson, and a delete clears it only after deleteSchedule
    // succeeds.
    scheduleJson?.let { initial ->
        EntityEditor("Schedule", JSONObject(initial), device, caps, model, state, error, { scheduleJson = null }) {
            model.send("deleteSchedule", fields = JSONObject().put("id", JSONObject(initial).optLong("id")), onSuccess = { scheduleJson = null })
        }
    }
}

// The editor's actions, shared by EntityEditor and EntityEditorContent. State pairs: savedSource is
// the last saved JSON, savesInFlight the saves still waiting for an answer, leaving a closing save.

// Sends the entity only while connected; a new entity is not sent again while an earlier save is pending.
internal fun saveEntity(connected: Boolean, newEntity: Boolean, kind: String, model: CompanionSessionOwner, draft: MutableState<JSONObject>, savesInFlight: MutableIntState, leaving: MutableState<Boolean>, onDismiss: () -> Unit, savedSource: MutableState<String>, value: JSONObject = draft.value, closeOnSuccess: Boolean = false, after: () -> Unit = {}) {
    // Delegated locals write straight through to the caller's state holders, so the counters
    // change in EntityEditor too.
    var pending by savesInFlight
    var saving by leaving
    var snapshot by savedSource
    // For example, a new entity with pending at 1 is skipped, while an existing one may start a
    // second save. Any save is skipped while a closing save is running.
    if (connected && (!newEntity || pending <= 0) && !saving) {
        val payload = value.copy()
        if (kind == "Routine") payload.put("label", payload.optString("label").trim())
        // The draft is swapped for the trimmed payload only if it still equals the value being
        // sent, so newer edits are not overwritten.
        if (sameJson(draft.value, value)) draft.value = payload
        pending += 1
        // Because of the !saving guard above, this is false for ordinary saves and true only for a
        // closing save.
        saving = closeOnSuccess
        // The request name is built from the kind, for example saveRoutine or saveTag. On failure
        // the draft is kept and the snapshot is not updated, so the unsaved edits remain.
        model.send("save$kind", payload.toString().toByteArray(), onSuccess = {
            snapshot = payload.toString()
            pending -= 1
            if (closeOnSuccess) saving = false
            after()
            if (closeOnSuccess) onDismiss()
        }, onFailure = {
            pending -= 1
            if (closeOnSuccess) saving = false
        })
    }
}

// Existing routines are saved right after each structural change.
internal fun saveExisting(kind: String, newEntity: Boolean, connected: Boolean, model: CompanionSessionOwner, draft: MutableState<JSONObject>, savesInFlight: MutableIntState, leaving: MutableState<Boolean>, onDismiss: () -> Unit, savedSource: MutableState<String>, value: JSONObject) {
    // New routines and every other kind are left unsaved here; they need an explicit save.
    if (kind == "Routine" && !newEntity) saveEntity(connected, newEntity, kind, model, draft, savesInFlight, leaving, onDismiss, savedSource, value)
}

/**
 * Replaces the draft with a changed copy rather than mutating it, so the state change is seen.
 * Each edit also sends an interact message with no fields.
 */
internal fun update(model: CompanionSessionOwner, draft: MutableState<JSONObject>, key: String, value: Any?) {
    draft.value = draft.value.copy().put(key, value)
    model.send("interact")
}

/**
 * Storing the JSON and then the kind makes EntityEditor compose NodeEditor for this node on its
 * next recomposition.
 */
internal fun openNode(nodeSource: MutableState<String>, nodeKindState: MutableState<String?>, type: String, node: JSONObject) {
    var nodeJson by nodeSource
    var nodeKind by nodeKindState
    nodeJson = node.toString()
    nodeKind = type
}

// Appends a step or group and opens the node that was not there before.
internal fun appendNode(model: CompanionSessionOwner, draft: MutableState<JSONObject>, nodeSource: MutableState<String>, nodeKind: MutableState<String?>, group: Boolean, parentId: Long = 0L) {
    val type = if (group) "groups" else "steps"
    // Ids are collected before the change so the new node can be found afterwards. For example,
    // existing {1, 2} and updated {1, 2, 3} opens node 3. If no new id appears, nothing opens.
    val existing = draft.value.array(type).objects().map { it.optLong("id") }.toSet()
    model.transformDraft(draft.value, JSONObject().put("operation", if (group) "appendGroup" else "appendStep").put("parentId", parentId)) { updated ->
        draft.value = updated
        updated.array(type).objects().firstOrNull { it.optLong("id") !in existing }?.let { openNode(nodeSource, nodeKind, type, it) }
    }
}

/**
 * Saves with the usual rules, then, only on success, sends triggerRoutine with the draft id as
 * read at that moment. If the save is skipped or fails, nothing is triggered.
 */
internal fun start(model: CompanionSessionOwner, draft: MutableState<JSONObject>, connected: Boolean, isNew: Boolean, kind: String, savesInFlight: MutableIntState, leaving: MutableState<Boolean>, onDismiss: () -> Unit, savedSource: MutableState<String>) {
    saveEntity(connected, isNew, kind, model, draft, savesInFlight, leaving, onDismiss, savedSource, after = { model.send("triggerRoutine", fields = JSONObject().put("id", draft.value.optLong("id"))) })
}

internal fun startTagScan(
    owner: CompanionSessionOwner,
    started: MutableState<Boolean>,
    draft: MutableState<JSONObject>,
    clear: Boolean = false,
) {
    // started is reset first so that the LaunchedEffect keyed on it reruns when the scan's success
    // sets it true again.
    started.value = false
    // Clearing the uid also makes canSave false for a Tag until a new uid is copied in.
    if (clear) draft.value = draft.value.copy().put("uid", "")
    owner.send("scanTag", onSuccess = { started.value = true })
}

@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Minutes are not wrapped into hours: 90 gives "1:30" and 3725 gives "62:05".
 */
fun durationText(seconds: Int): String =
    "%d:%02d".format(seconds / 60, seconds % 60)

// "days" is a bit mask with bit 0 for Sunday; 62 is Monday to Friday, 65 is Saturday and Sunday.
fun scheduleDays(schedule: JSONObject): String {
    val days = schedule.optInt("days")
    // A single schedule shows its date instead of days, for example year 2024, month 3, day 5 as
    // "2024-03-05".
    if (schedule.optString("type") == "single") return "%04d-%02d-%02d".format(schedule.optInt("year"), schedule.optInt("month"), schedule.optInt("day"))
    return when (days) {
        0, 127 -> "Every day"
        62 -> "Weekdays"
        65 -> "Weekend"
        else -> listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat").filterIndexed { bit, _ -> days and (1 shl bit) != 0 }.joinToString(", ")
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ScheduleFields(schedule: JSONObject, device: JSONObject, update: (JSONObject) -> Unit) {
    val context = LocalContext.current
    val routineId = schedule.optLong("routineId").toString()
    val routines = device.array("routines").objects().map { it.optLong("id").toString() to it.optString("label") }
    // Options are keyed by id as a string, so a routineId of 0 matches none and the row shows
    // "Choose".
    Choice("Routine", routineId, routines) { change(update, "routineId" to it.toLong()) }
    val type = schedule.optString("type", "recurring")
    BinaryChoice("Schedule type", type, listOf("recurring" to "Repeating", "single" to "Once")) {
        // Switching to a one-off schedule fills in today's date only when no year is set yet.
        // Calendar months start at 0, hence the +1.
        if (it == "single" && !schedule.has("year")) {
            val calendar = Calendar.getInstance()
            change(update, "type" to it, "year" to calendar.get(Calendar.YEAR), "month" to calendar.get(Calendar.MONTH) + 1, "day" to calendar.get(Calendar.DAY_OF_MONTH))
        } else change(update, "type" to it)
    }
    // A missing enabled key counts as enabled. The value is stored as 1 or 0.
    val enabled = schedule.optInt("enabled", 1) != 0
    ToggleRow("Enabled", enabled) { change(update, "enabled" to if (it) 1 else 0) }
    val time = "%02d:%02d".format(schedule.optInt("hour"), schedule.optInt("minute"))
    // The time picker starts at the stored hour and minute and follows the device's 24-hour
    // setting.
    PickerRow("Time", time, Icons.Default.Schedule) { TimePickerDialog(context, { _, hour, minute -> change(update, "hour" to hour, "minute" to minute) }, schedule.optInt("hour"), schedule.optInt("minute"), DateFormat.is24HourFormat(context)).show() }
    if (schedule.optString("type") == "single") {
        val date = "%04d-%02d-%02d".format(schedule.optInt("year"), schedule.optInt("month"), schedule.optInt("day"))
        PickerRow("Date", date, Icons.Default.CalendarToday) {
            val calendar = Calendar.getInstance()
            // The dialog takes months starting at 0, so the stored month is lowered by 1 on the
            // way in and raised by 1 in the callback.
            DatePickerDialog(context, { _, year, month, day -> change(update, "year" to year, "month" to month + 1, "day" to day) }, schedule.optInt("year", calendar.get(Calendar.YEAR)), schedule.optInt("month", calendar.get(Calendar.MONTH) + 1) - 1, schedule.optInt("day", calendar.get(Calendar.DAY_OF_MONTH))).show()
        }
    } else {
        SectionLabel("Days")
        val mask = schedule.optInt("days")
        // Both 0 and 127 mean every day, and tapping "Every day" stores 0.
        val everyDay = mask == 0 || mask == 127
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = everyDay, onClick = { change(update, "days" to 0) }, label = { Text("Every day") })
            listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday").forEachIndexed { bit, name ->
                val selected = !everyDay && mask and (1 shl bit) != 0
                FilterChip(
                    selected,
                    { change(update, "days" to ((1 shl bit) xor (if (everyDay) 0 else mask))) },
                    { Text(name) },
                    modifier = Modifier.semantics { contentDescription = name },
                )
            }
        }
    }
}

private fun change(update: (JSONObject) -> Unit, vararg pairs: Pair<String, Any>) {
    update(JSONObject().also { patch -> pairs.forEach { patch.put(it.first, it.second) } })
}

@Composable
private fun NodeEditor(kind: String, node: JSONObject, device: JSONObject, onSave: (JSONObject) -> Unit, onDelete: () -> Unit) {
    val draft = rememberSaveable(node.toString(), stateSaver = Saver<JSONObject, String>(save = { it.toString() }, restore = EntityEditorDraftParser)) { mutableStateOf(node.copy()) }
    var confirming by remember { mutableStateOf(false) }
    var invalidBack by remember { mutableStateOf(false) }
    val steps = kind == "steps"
    // A step needs a tag and 1 to 65535 seconds. A group needs a label and, unless its mode is
    // rotation, a time limit of 1 to 86400 seconds.
    val canSave = if (steps) draft.value.optString("tagId").isNotBlank() && draft.value.optInt("seconds") in 1..65535 else draft.value.optString("label").isNotBlank() && (draft.value.optString("mode") == "rotation" || draft.value.optInt("timeLimitSeconds") in 1..86400)
    fun update(key: String, value: Any?) {
        draft.value = draft.value.copy().put(key, value)
    }
    fun done() {
        if (!canSave) {
            invalidBack = true
            return
        }
        // Only the group label is trimmed; a step is passed back as is.
        onSave(if (steps) draft.value else draft.value.copy().put("label", draft.value.optString("label").trim()))
    }
    EditorPage(if (steps) "Step" else "Group", ::done, "Done", canSave, onSave = ::done) {
        if (steps) {
            Choice("Tag", draft.value.optString("tagId"), device.array("tags").objects().map { it.optLong("id").toString() to it.optString("name") }) { update("tagId", it.toLong()) }
            DurationField("Duration", draft.value.optInt("seconds")) { update("seconds", it) }
        } else {
            OutlinedTextField(draft.value.optString("label"), { update("label", it) }, label = { Text("Name") }, singleLine = true)
            if (draft.value.optString("mode") != "rotation") DurationField("Time limit", draft.value.optInt("timeLimitSeconds")) { update("timeLimitSeconds", it) }
        }
        // Shown only after a rejected attempt to leave, and hidden again once the fields become
        // valid.
        if (invalidBack && !canSave) Text("Fill in the required fields.", color = MaterialTheme.colorScheme.error)
        TextButton({ confirming = true }) { NodeEditorDeleteLabel(steps)(this) }
    }
    if (confirming) ConfirmDelete("Delete ${if (steps) "step" else "group"}?", if (steps) "Remove this step from the routine." else "Child steps will move outside the group.", { confirming = false }, onDelete)
}

@Composable
private fun DurationField(label: String, value: Int, onChange: (Int) -> Unit) {
    // The text is remembered on its own, so typing never rewrites it from the parsed value.
    var text by rememberSaveable { mutableStateOf(durationText(value)) }
    OutlinedTextField(text, {
        text = it
        // Accepts "m:ss" or whole minutes; anything else counts as 0.
        onChange((it.split(':').takeIf { parts -> parts.size == 2 }?.let { parts -> parts[0].toIntOrNull()?.let { m -> parts[1].toIntOrNull()?.takeIf { s -> s in 0..59 }?.let { s -> m * 60 + s } } } ?: it.toIntOrNull()?.times(60)) ?: 0)
    }, label = { Text("$label (minutes:seconds)") }, supportingText = { Text("For example 1:30") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii), singleLine = true)
}

/** A labelled picker: the row shows the selected option's name and opens a menu of all options. */
@Composable
internal fun Choice(label: String, selected: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // Shows "Choose" when no option's key equals selected.
        PickerRow(label, options.firstOrNull { it.first == selected }?.second ?: "Choose", Icons.Default.ArrowDropDown) { open = true }
        DropdownMenu(open, { open = false }) {
            // The menu closes before onSelect receives the option's key, not its display name.
            options.forEach { (value, name) -> DropdownMenuItem({ Text(name) }, { open = false; onSelect(value) }) }
        }
    }
}

/** One chip per option, the selected one highlighted. */
@Composable
internal fun BinaryChoice(label: String, selected: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    SectionLabel(label)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip reports its own key; nothing stops the caller from receiving the key that is
        // already selected.
        options.forEach { (value, name) -> FilterChip(selected == value, { onSelect(value) }, { Text(name) }) }
    }
}

/** A label with a switch; the whole row toggles. */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The Switch has no handler of its own, so the row's toggleable handles the click and the
        // switch semantics once for the whole row.
        Switch(checked, null)
    }
}

/** A row showing a label over its value; tapping it opens the picker. */
@Composable
internal fun PickerRow(label: String, value: String, icon: ImageVector, onClick: () -> Unit) {
    // onClickLabel gives accessibility services the label for the tap action. The trailing icon
    // has no content description.
    ListItem({ Text(value) }, Modifier.clickable(onClickLabel = label, onClick = onClick), overlineContent = { Text(label) }, trailingContent = { Icon(icon, null) })
}
