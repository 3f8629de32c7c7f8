/*
 * Shows a full-width progress bar while busy, and below it, in every case, one status line read
 * from the state JSON. When a wifiResult object is present, its message is shown, or its stage if
 * there is no message. For example, {"stage":"joining"} with no message shows "joining". Without a
 * wifiResult object, the state's own status is used.
 */
package com.rennemex.victor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class WifiPanelStatus(
    private val busy: Boolean,
    private val state: JSONObject,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Show the last Wi-Fi result's message (or its stage), else the overall status.
        Text(
            state.optJSONObject("wifiResult")?.optString(
                "message",
                state.optJSONObject("wifiResult")?.optString("stage") ?: "",
            ) ?: state.optString("status"),
        )
    }
}
