package com.rennemex.victor

import androidx.compose.runtime.DisposableEffectResult
import org.json.JSONObject

internal class EntityEditorDisposeEffect(
    private val kind: String,
    private val isNew: Boolean,
    private val state: JSONObject,
    private val model: CompanionSessionOwner,
) : DisposableEffectResult {
    /**
     * Runs when the editor leaves composition.
     */
    override fun dispose() {
        // Leaving a new Tag page cancels the scan while the session is connected.
        if (kind == "Tag" && isNew && !state.optBoolean("reviewDemo")) {
            val current = model.response.value.optJSONObject("state")
            // A disconnected session gets no cancel message.
            if (current?.optBoolean("connected") == true) model.send("cancelScan")
        }
    }
}
