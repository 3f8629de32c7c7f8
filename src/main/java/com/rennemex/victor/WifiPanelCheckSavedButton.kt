/*
 * Draws a lazy-list button that calls the session owner's send with "wifi" and an operation of
 * "check_saved".
 */
package com.rennemex.victor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class WifiPanelCheckSavedButton(
    private val busy: Boolean,
    private val reviewDemo: Boolean,
    private val networks: List<JSONObject>,
    private val model: CompanionSessionOwner,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        OutlinedButton(
            onClick = {
                model.send(
                    "wifi",
                    fields = JSONObject().put("operation", "check_saved"),
                )
            },
            enabled = !busy && !reviewDemo && networks.isNotEmpty(),
            content = { Text("Check saved networks") },
        )
    }
}
