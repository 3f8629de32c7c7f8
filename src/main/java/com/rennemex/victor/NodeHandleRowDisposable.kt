package com.rennemex.victor

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

internal class NodeHandleRowDisposable(
    private val handles: MutableMap<String, Rect>,
    private val node: HierarchyNode,
    private val rows: MutableMap<String, Rect>
) : DisposableEffectResult {
    /**
     * Both maps are keyed by node.key, so leaving composition drops the handle and row
     * bounds together.
     */
    override fun dispose() {
        handles.remove(node.key)
        rows.remove(node.key)
    }
}
