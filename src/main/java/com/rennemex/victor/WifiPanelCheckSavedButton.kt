package com.rennemex.victor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Asks the companion session to check saved networks; it is disabled while busy, in review demo
 * mode, or with nothing saved.
 */
private class WifiPanelCheckSavedButton(
    private val busy: Boolean,
    private val reviewDemo: Boolean,
    private val networks: List<JSONObject>,
    private val model: CompanionSessionOwner,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        OutlinedButton(
            onClick = {
                model.send(
                    "wifi",
                    payload = JSONObject().put("operation", "check_saved"),
                )
            },
            enabled = !busy && !reviewDemo && networks.isNotEmpty(),
            content = ComposableSingletons.SupportPanelsKt.lambda_20,
        )
    }
}
