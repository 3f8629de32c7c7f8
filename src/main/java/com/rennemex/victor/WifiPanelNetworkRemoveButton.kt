/*
 * Draws the delete icon button for one saved network. Clicking it stores the network's SSID in the
 * shared removing state. It is disabled while busy or in review demo mode.
 */
package com.rennemex.victor

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class WifiPanelNetworkRemoveButton(
    private val busy: Boolean,
    private val reviewDemo: Boolean,
    private val network: JSONObject,
    private val removing: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = WifiPanelNetworkRemoveAction(network, removing),
            enabled = !busy && !reviewDemo,
            content = WifiPanelNetworkRemoveIcon(network),
        )
    }
}
