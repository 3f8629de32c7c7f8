package com.rennemex.victor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Editor page for one entity, passed to Compose as a composable lambda; all mutable state is owned
 * by the caller and only read or written here.
 */
private class EntityEditorContent(
    private val title: String,
    private val kind: String,
    private val isNew: Boolean,
    private val draft: MutableState<JSONObject>,
    private val savedSource: MutableState<String>,
    private val connected: Boolean,
    private val model: CompanionSessionOwner,
    private val onDismiss: () -> Unit,
    private val valid: Boolean,
    private val leaving: MutableState<Boolean>,
    private val savesInFlight: MutableIntState,
    private val error: String,
    private val state: JSONObject,
    private val device: JSONObject,
    private val nodeSource: MutableState<String>,
    private val nodeKind: MutableState<String>,
    private val caps: JSONObject,
    private val tagScanStarted: MutableState<Boolean>,
    private val scheduleSource: MutableState<String>,
    private val deletion: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Once leaving is set a close is already under way, so further back presses do nothing.
        val onBack = {
            if (!leavingOf(this.leaving)) {
                // An existing Routine with unsaved edits is saved on back and closes only if the
                // save succeeds; every other kind closes at once, discarding edits.
                if (this.kind == "Routine" && !this.isNew &&
                    !sameJson(draftOf(this.draft), JSONObject(savedSourceOf(this.savedSource)))
                ) {
                    saveEntity(
                        this.connected, this.isNew, this.kind, this.model, this.draft,
                        this.savesInFlight, this.leaving, this.onDismiss, this.savedSource,
                        closeOnSuccess = true,
                    )
                } else {
                    onDismiss()
                }
            }
        }
        val onSave = {
            saveEntity(
                connected, isNew, kind, model, draft, savesInFlight, leaving,
                onDismiss, savedSource,
                closeOnSuccess = this.isNew || this.kind == "Tag",
            )
        }
        val saveLabel = when (this.kind) {
            "Schedule" -> null
            else -> "Save"
        }
        // Saving needs a connection, a valid draft and no save still in flight; an existing
        // Routine also needs a change from the last saved JSON.
        val saveEnabled = this.connected && this.valid && savesInFlightOf(savesInFlight) == 0 &&
            (this.kind != "Routine" || this.isNew ||
                !sameJson(draftOf(this.draft), JSONObject(savedSourceOf(this.savedSource))))
        EditorPage(
            title = this.title,
            onBack = onBack,
            saveLabel = saveLabel,
            saveEnabled = saveEnabled,
            onSave = onSave,
            content = EntityEditorBody(
                this.error, this.connected, this.kind, this.draft, this.model, this.isNew,
                this.state, this.device, this.savedSource, this.onDismiss, this.valid,
                this.nodeSource, this.nodeKind, this.caps, this.tagScanStarted,
                this.savesInFlight, leaving, this.scheduleSource, this.deletion,
            ),
        )
    }
}
