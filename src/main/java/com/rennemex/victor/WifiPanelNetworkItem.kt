package com.rennemex.victor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Row for one saved network: tapping it edits the network, and the trailing button removes it.
 */
private class WifiPanelNetworkItem(
    private val items: List<JSONObject>,
    private val busyInlined: Boolean,
    private val onEdit: (String) -> Unit,
    private val reviewDemoInlined: Boolean,
    private val removing: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        // The index comes from the lazy list, so it must be within the bounds of items.
        val network = items[index]
        ListItem(
            headlineContent = WifiPanelNetworkHeadline(network),
            supportingContent = WifiPanelNetworkSupporting(network),
            leadingContent = ComposableSingletons.SupportPanelsKt.lambda_18,
            trailingContent = WifiPanelNetworkRemoveButton(
                busyInlined,
                reviewDemoInlined,
                network,
                removing,
            ),
            modifier = Modifier.clickable(
                enabled = !busyInlined,
                onClick = WifiPanelNetworkEditAction(onEdit, network),
            ),
        )
    }
}
