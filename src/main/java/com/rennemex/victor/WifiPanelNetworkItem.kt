/*
 * Builds the lazy-list row for one saved network: its SSID as the headline, security and status
 * below, a Wi-Fi icon in front, and a remove button at the end. Each part is a small function
 * class that holds the network's JSON object and reads it when composed. Tapping the row calls
 * onEdit with the SSID, but not while busy. The remove button only writes the SSID into the shared
 * removing state. Acting on that state is left to the code that reads it.
 */
package com.rennemex.victor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Receives an index, not a network, so the index must be within items; otherwise the items[index]
 * lookup throws.
 */
private class WifiPanelNetworkItem(
    private val items: List<JSONObject>,
    private val busy: Boolean,
    private val onEdit: (String) -> Unit,
    private val reviewDemo: Boolean,
    private val removing: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The network is looked up again on each composition, so the row follows the list it was
        // given.
        val network = items[index]
        ListItem(
            headlineContent = WifiPanelNetworkHeadline(network),
            supportingContent = WifiPanelNetworkSupporting(network),
            leadingContent = { Icon(Icons.Default.Wifi, null) },
            trailingContent = WifiPanelNetworkRemoveButton(
                busy,
                reviewDemo,
                network,
                removing,
            ),
            modifier = Modifier.clickable(
                enabled = !busy,
                onClick = WifiPanelNetworkEditAction(onEdit, network),
            ),
        )
    }
}

/** The saved network's name. */
private class WifiPanelNetworkHeadline(private val network: JSONObject) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text(network.optString("ssid"))
}

/** The saved network's security and last check status, e.g. "WPA2 • Connected". */
private class WifiPanelNetworkSupporting(private val network: JSONObject) : @Composable () -> Unit {
    /**
     * The security falls back to "Saved" when it is missing or empty. The status has its first
     * letter capitalized, so security "" and status "connected" show "Saved • Connected". A
     * missing status leaves an empty text after the bullet.
     */
    @Composable
    override fun invoke() = Text("${network.optString("security").ifEmpty { "Saved" }} • ${network.optString("status").replaceFirstChar { it.uppercase() }}")
}

/** Opens the editor for this network's password. */
private class WifiPanelNetworkEditAction(
    private val onEdit: (String) -> Unit,
    private val network: JSONObject,
) : () -> Unit {
    /**
     * A missing ssid key reaches onEdit as an empty string.
     */
    override fun invoke() = onEdit(network.optString("ssid"))
}

/** Asks to remove this network; the panel confirms before sending. */
internal class WifiPanelNetworkRemoveAction(
    private val network: JSONObject,
    private val removing: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null value marks this SSID as the pending removal; nothing is sent from here.
        removing.value = network.optString("ssid")
    }
}

/** The remove button's icon, named after the network for screen readers. */
internal class WifiPanelNetworkRemoveIcon(private val network: JSONObject) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Icon(Icons.Default.Delete, "Remove ${network.optString("ssid")}")
}
