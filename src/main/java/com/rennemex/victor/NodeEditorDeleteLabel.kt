/*
 * Renders a row label, Delete step or Delete group, in the theme's error color.
 */
package com.rennemex.victor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Passing true for step gives step; false gives group.
 */
internal class NodeEditorDeleteLabel(
    private val step: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) = Text(
        text = "Delete ${if (step) "step" else "group"}",
        color = MaterialTheme.colorScheme.error,
    )
}
