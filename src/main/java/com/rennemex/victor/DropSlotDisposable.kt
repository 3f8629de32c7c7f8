package com.rennemex.victor

import androidx.compose.runtime.DisposableEffectResult

internal class DropSlotDisposable(
    private val slots: MutableMap<DropSlot, DropSlotBounds>,
    private val slot: DropSlot
) : DisposableEffectResult {
    /**
     * Removes only this slot's bounds, leaving other registered slots untouched.
     */
    override fun dispose() {
        slots.remove(slot)
    }
}
