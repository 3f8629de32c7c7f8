/*
 * Supplies a one-item dropdown whose item closes the menu through the shared moreOptions flag,
 * then runs the caller's onSimulator callback.
 */
package com.rennemex.victor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/** Content of the connection panel's more-options dropdown menu. */
@Composable
fun ColumnScope.ConnectionPanelDropdownContent(onSimulator: () -> Unit, moreOptions: MutableState<Boolean>) {
    // Clearing moreOptions before calling onSimulator dismisses the menu before the callback runs.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.connection_open_advanced_details)) },
        onClick = {
            moreOptions.value = false
            onSimulator()
        },
    )
}
