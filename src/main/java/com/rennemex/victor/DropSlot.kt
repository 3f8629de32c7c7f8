/*
 * Marks a drop position under a parent and gives it a "parent:position" text key.
 */
package com.rennemex.victor

internal data class DropSlot(val parent: Long, val position: Int) { val key get() = "$parent:$position" }
