/*
 * Removes a drop slot's stored bounds from the shared map when its effect leaves composition.
 */
package com.rennemex.victor

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

internal class DropSlotDisposable(
    private val slots: MutableMap<DropSlot, Rect>,
    private val slot: DropSlot
) : DisposableEffectResult {
    override fun dispose() {
        slots.remove(slot)
    }
}
