/*
 * Shows the "Join other network" button and a line counting saved networks against the capacity.
 * The button calls onEdit with an empty string instead of an SSID.
 */
package com.rennemex.victor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class WifiPanelNetworksHeader(
    private val busy: Boolean,
    private val networks: List<JSONObject>,
    private val wifi: JSONObject,
    private val onEdit: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Button(
            onClick = { onEdit("") },
            enabled = !busy && networks.size < wifi.optInt("capacity"),
            content = { Text("Join other network") },
        )
        // The count and the capacity are both read again here, so a missing capacity prints as
        // "0".
        Text(
            "${networks.size} of ${wifi.optInt("capacity")} networks saved." +
                " Tap a network to update its password.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
