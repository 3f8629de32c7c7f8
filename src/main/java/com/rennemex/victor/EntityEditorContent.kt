/*
 * Builds the editor page for a routine, tag or schedule kept as JSON on a Victor device. The class
 * is used as a composable lambda: invoke creates the back and save handlers and passes Content to
 * EditorPage as its body. Edits replace draft with a new JSONObject through update, transformDraft
 * or a copied object, and saves go through saveEntity or saveExisting. savedSource holds the last
 * saved JSON text and is used to detect unsaved routine changes. savesInFlight counts pending
 * saves and blocks the Save button while any are running, and leaving stops back presses from
 * acting again.
 */
package com.rennemex.victor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Holds no state of its own: every value that changes lives in the MutableState fields supplied by
 * the caller, so those fields keep their values when the page recomposes. kind selects the editor
 * ("Routine", "Tag" or "Schedule"), and isNew decides whether the entity exists on the device yet.
 */
internal class EntityEditorContent(
    private val title: String,
    private val isNew: Boolean,
    private val kind: String,
    private val deviceState: JSONObject,
    private val device: JSONObject,
    private val caps: JSONObject,
    private val draft: MutableState<JSONObject>,
    private val tagScanStarted: MutableState<Boolean>,
    private val error: String?,
    private val connected: Boolean,
    private val savedSource: MutableState<String>,
    private val valid: Boolean,
    private val savesInFlight: MutableIntState,
    private val leaving: MutableState<Boolean>,
    private val nodeSource: MutableState<String>,
    private val nodeKind: MutableState<String?>,
    private val model: CompanionSessionOwner,
    private val onDismiss: () -> Unit,
    private val deletion: MutableState<Boolean>,
    private val scheduleSource: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Does nothing while leaving is set. An existing routine whose draft differs from
        // savedSource is saved with closeOnSuccess, so leaving the page does not lose those edits;
        // in every other case the page closes at once.
        val onBack = {
            if (!leaving.value) {
                if (kind == "Routine" && !isNew &&
                    !sameJson(draft.value, JSONObject(savedSource.value))
                ) {
                    saveEntity(
                        connected, isNew, kind, model, draft,
                        savesInFlight, leaving, onDismiss, savedSource,
                        closeOnSuccess = true,
                    )
                } else {
                    onDismiss()
                }
            }
        }
        // New entities and tags close the page after a successful save; existing routines and
        // schedules stay open.
        val onSave = {
            saveEntity(
                connected, isNew, kind, model, draft, savesInFlight, leaving,
                onDismiss, savedSource,
                closeOnSuccess = isNew || kind == "Tag",
            )
        }
        // A schedule gets a null label because its fields call saveEntity on every change (see the
        // Schedule branch in Content).
        val saveLabel = when (kind) {
            "Schedule" -> null
            else -> "Save"
        }
        // An existing routine can only be saved once it differs from the saved copy, for example a
        // draft equal to savedSource disables Save. Any save still in flight also disables it.
        val saveEnabled = connected && valid && savesInFlight.intValue == 0 &&
            (kind != "Routine" || isNew ||
                !sameJson(draft.value, JSONObject(savedSource.value)))
        EditorPage(
            title = title,
            onBack = onBack,
            saveText = saveLabel,
            enabled = saveEnabled,
            onSave = onSave,
            content = { Content() },
        )
    }

    /**
     * Lays out the fields for the current kind, followed by a delete action for entities that
     * already exist.
     */
    @Composable
    fun ColumnScope.Content() {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Fields stay editable while disconnected; only saving and sending are turned off.
        if (!connected) Text("Reconnect to save your changes.", color = MaterialTheme.colorScheme.error)
        when (kind) { "Routine" -> {
            OutlinedTextField(draft.value.optString("label"), { v: String -> update(model, draft, "label", v) }, Modifier.fillMaxWidth().testTag("contract.routine.title"), label = { Text("Label") })
            // Start appears only for routines already on the device, and it is disabled in review
            // demo mode.
            if (!isNew) Button({ start(model, draft, connected, isNew, kind, savesInFlight, leaving, onDismiss, savedSource) }, Modifier.testTag("contract.routine.start"), enabled = connected && valid && !deviceState.optBoolean("reviewDemo")) { Text("Start") }
            if (deviceState.optBoolean("reviewDemo")) Text("Starting routines requires a connected Victor.", style = MaterialTheme.typography.bodySmall)
            SectionLabel("Steps and groups")
            val steps = draft.value.array("steps").objects(); val groups = draft.value.array("groups").objects()
            // Top-level steps (parentId 0) and all groups, each paired with its array name and
            // sorted by EntityOrderComparator; here the list only checks whether the routine has
            // any content before start tags are allowed.
            val children = (steps.filter { it.optLong("parentId") == 0L }.map { "steps" to it } + groups.map { "groups" to it }).sortedWith(EntityOrderComparator())
            // Structural edits made in the hierarchy editor go through transformDraft, then update
            // draft and save at once, not through the Save button.
            RoutineHierarchyEditor(draft.value, device, { key, node -> openNode(nodeSource, nodeKind, key, node) }, { parent -> appendNode(model, draft, nodeSource, nodeKind, false, parent) }, { fields -> model.transformDraft(draft.value, fields) { next -> draft.value = next; saveExisting(kind, isNew, connected, model, draft, savesInFlight, leaving, onDismiss, savedSource, next) } })
            // Add group needs the device's "groups" capability.
            Row { TextButton({ appendNode(model, draft, nodeSource, nodeKind, false) }) { Text("Add step") }; TextButton({ appendNode(model, draft, nodeSource, nodeKind, true) }, enabled = caps.optBoolean("groups")) { Text("Add group") } }
            SectionLabel("Start tags"); val selected = draft.value.array("startTagIds").longs(); val tags = device.array("tags").objects()
            // Start tag IDs held by every other routine, which are excluded so this page cannot
            // assign them.
            val used = device.array("routines").objects().filter { it.optLong("id") != draft.value.optLong("id") }.flatMap { it.array("startTagIds").longs() }.toSet()
            // A tag can be picked only if it is not already selected here and not used by another
            // routine.
            val eligible = tags.filter { it.optLong("id") !in selected && it.optLong("id") !in used }
            val startTagsSupported = caps.optBoolean("startTags")
            val menuOpen = remember { mutableStateOf(false) }
            // A selected ID that is missing from the device tag list shows as "Tag <id>". Remove
            // writes back the list without that ID.
            selected.forEach { tagId -> val name = tags.firstOrNull { it.optLong("id") == tagId }?.optString("name") ?: "Tag $tagId"; ListItem({ Text(name) }, leadingContent = { Icon(Icons.Default.PlayArrow, contentDescription = null) }, trailingContent = { TextButton({ update(model, draft, "startTagIds", JSONArray(selected.filter { id -> id != tagId })) }, enabled = startTagsSupported) { Text("Remove") } }) }
            if (selected.isEmpty()) Text("No start tags assigned.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Box(contentAlignment = Alignment.TopStart) {
                // The menu opens only when start tags are supported, the routine has at least one
                // step or group, and an eligible tag exists.
                TextButton({ menuOpen.value = true }, enabled = startTagsSupported && children.isNotEmpty() && eligible.isNotEmpty()) { Text("Add tag") }
                // Picking a tag closes the menu and appends its ID to startTagIds.
                DropdownMenu(menuOpen.value, { menuOpen.value = false }) { eligible.forEach { tag -> DropdownMenuItem({ Text(tag.optString("name")) }, { menuOpen.value = false; update(model, draft, "startTagIds", JSONArray(selected + tag.optLong("id"))) }) } }
            }
            // The first matching case wins. For example, with no tags and no steps, the message
            // asks for a tag first, not a step.
            val routineStartTagGuidance = when {
                !startTagsSupported -> "Update Victor firmware to use start tags."
                tags.isEmpty() -> "Add a tag first to start this routine by scanning it."
                children.isEmpty() -> "Add a step or group before assigning a start tag."
                eligible.isEmpty() -> "No other tags available. Tags assigned to another routine cannot be added here."
                else -> null
            }
            routineStartTagGuidance?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            // Only existing routines list schedules, chosen by matching routineId to this
            // routine's id.
            if (!isNew) { SectionLabel("Schedules"); val routineSchedules = device.array("schedules").objects().filter { it.optLong("routineId") == draft.value.optLong("id") }
                // The time is zero-padded, so hour 7 and minute 5 give "07:05". Tapping a row puts
                // the schedule JSON into scheduleSource. The switch sends a copy with enabled set
                // to 1 or 0, and Delete sends the schedule id, or 0 if it is missing.
                routineSchedules.forEach { schedule -> val summary = "%02d:%02d".format(schedule.optInt("hour"), schedule.optInt("minute")); ListItem({ Text(summary) }, Modifier.clickable(onClickLabel = "Edit schedule at $summary") { scheduleSource.value = schedule.toString() }, supportingContent = { Text(schedule.optString("type")) }, trailingContent = { Column { Switch(schedule.optInt("enabled") != 0, { checked -> model.send("saveSchedule", schedule.copy().put("enabled", if (checked) 1 else 0).toString().toByteArray()) }, enabled = connected); TextButton({ model.send("deleteSchedule", fields = JSONObject().put("id", schedule.optLong("id", 0))) }, enabled = connected) { Text("Delete") } } }) }
                // Sends a new schedule with id 0, 08:00, days 127, enabled and recurring, linked
                // to this routine's id.
                TextButton({ model.send("saveSchedule", JSONObject().put("id", 0).put("routineId", draft.value.optLong("id")).put("hour", 8).put("minute", 0).put("days", 127).put("enabled", 1).put("type", "recurring").toString().toByteArray()) }, enabled = connected) { Text("Create schedule") } } }
            "Tag" -> {
                OutlinedTextField(draft.value.optString("name"), { v: String -> update(model, draft, "name", v) }, Modifier.fillMaxWidth(), label = { Text("Name") })
                // The UID can only be typed while the tag is new; after that it is read-only.
                OutlinedTextField(draft.value.optString("uid"), { v: String -> update(model, draft, "uid", v) }, Modifier.fillMaxWidth(), readOnly = !isNew, label = { Text("UID") })
                // In review demo mode a new tag takes a typed UID. Otherwise, the scan button
                // cancels an active scan by clearing tagScanStarted and sending cancelScan, or
                // starts a new scan.
                if (isNew && deviceState.optBoolean("reviewDemo")) Text("Enter a sample UID for this demo. Scanning physical tags requires Victor.", style = MaterialTheme.typography.bodySmall)
                else if (isNew) { Text(if (deviceState.optBoolean("scanActive")) "Hold the tag near Victor’s reader." else deviceState.optString("status")); OutlinedButton({ if (deviceState.optBoolean("scanActive")) { tagScanStarted.value = false; model.send("cancelScan") } else startTagScan(model, tagScanStarted, draft, true) }) { ScanButtonContent(deviceState) } }
            }
            "Schedule" -> { ScheduleFields(draft.value, device) { changes -> val next = draft.value.copy(); changes.keys().forEach { key -> next.put(key, changes[key]) }; draft.value = next; saveEntity(connected, isNew, kind, model, draft, savesInFlight, leaving, onDismiss, savedSource, next) } } }
        // Existing entities only: this sets the deletion flag, and the delete itself is not
        // performed here.
        if (!isNew) { HorizontalDivider(); TextButton({ deletion.value = true }, enabled = connected) { DeleteLabel(kind) } }
    }
}

/** Delete button label of an entity, in the theme's error color, e.g. "Delete routine". */
@Composable
internal fun DeleteLabel(kind: String) = Text("Delete ${kind.lowercase(Locale.ROOT)}", color = MaterialTheme.colorScheme.error)

/** The scan button's label on a new tag page: cancels an active scan, else starts one. */
@Composable
internal fun ScanButtonContent(state: JSONObject) = Text(if (state.optBoolean("scanActive")) "Cancel scan" else "Scan tag")
