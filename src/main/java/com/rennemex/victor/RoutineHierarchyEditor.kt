/*
 * Renders a routine's top-level steps and groups as a reorderable list and turns drag gestures and
 * accessibility actions into JSON requests passed to onTransform. Each row, handle and drop slot
 * stores its window bounds in a plain map as it is laid out. Gesture callbacks and a per-frame
 * loop read those maps to place a floating preview, pick the nearest drop slot and auto-scroll the
 * viewport. A drag begins in the handle's onDragStart, is updated by onDrag and the frame loop,
 * and ends in finishDrag, which sends a "drop" operation only when the gesture ends normally and a
 * target is chosen.
 */
package com.rennemex.victor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Supplies the scroll container's bounds and scroll state for edge auto-scrolling. Under the
 * default null, dragging and dropping still work but nothing scrolls.
 */
internal val LocalEditorViewport = compositionLocalOf<EditorViewport?> { null }

/**
 * The rows, handles and slots maps are plain maps, so writing to them never triggers
 * recomposition; only gesture callbacks and the frame loop read them. The onTransform callback is
 * wrapped with rememberUpdatedState so the long-lived pointerInput and accessibility lambdas
 * always call the latest callback.
 */
@Composable
internal fun RoutineHierarchyEditor(draft: JSONObject, device: JSONObject, onEdit: (String, JSONObject) -> Unit, onAddChild: (Long) -> Unit, onTransform: (JSONObject) -> Unit) {
    val viewport = LocalEditorViewport.current; val haptics = LocalHapticFeedback.current; val density = LocalDensity.current
    // The threshold sets both the auto-scroll band at each viewport edge and the horizontal
    // tolerance around a slot. Pressure grows linearly inside the band. For example, at 2 px per
    // dp the band is 112 px, so a pointer 56 px below the top gives pressure -0.5, and a 16 ms
    // frame scrolls -0.5 × 1280 × 0.016 ≈ -10 px. Frame time is capped at 0.05 s so a stalled
    // frame cannot cause a large jump.
    val threshold = with(density) { 56.dp.toPx() }; val scrollSpeed = with(density) { 640.dp.toPx() }; val currentTransform = rememberUpdatedState(onTransform); val slots = remember { mutableMapOf<DropSlot, Rect>() }; val rows = remember { mutableMapOf<String, Rect>() }; val handles = remember { mutableMapOf<String, Rect>() }; var root by remember { mutableStateOf(Offset.Zero) }; val drag = remember { mutableStateOf<HierarchyDrag?>(null) }; val pointer = remember { mutableStateOf(Offset.Zero) }; val target = remember { mutableStateOf<DropSlot?>(null) }
    val steps = draft.array("steps").objects(); val groups = draft.array("groups").objects()
    // Only steps with parentId 0 sit at top level; children are drawn inside their group's card.
    // Steps and groups share one position order, and because sortedBy is stable, equal positions
    // keep steps before groups.
    val nodes = (steps.filter { it.optLong("parentId") == 0L }.map { HierarchyNode("steps", it.optLong("id"), it) } +
        groups.map { HierarchyNode("groups", it.optLong("id"), it) }).sortedBy { it.value.optInt("position") }
    // One step's row with its drag handle, drawn at top level and inside a group's card.
    val stepRow: @Composable (HierarchyNode) -> Unit = { container ->
        val step = container.value; val tag = device.array("tags").objects().firstOrNull { it.optLong("id").toString() == step.optString("tagId") }?.optString("name") ?: "Select tag"
        val instruction = step.optString("instruction").ifBlank { tag }; val detail = "$tag · " + durationText(step.optInt("seconds")) + if (step.optInt("unstoppable") != 0) " · Unstoppable" else ""
        Row(Modifier.fillMaxWidth().onGloballyPositioned { rows[container.key] = it.boundsInWindow() }.graphicsLayer { alpha = if (drag.value?.node?.key == container.key) 0.2f else 1f }, verticalAlignment = Alignment.CenterVertically) {
            // The row fades to 0.2 alpha while it is the dragged node, leaving a ghost in place.
            // Only the text area is clickable, so a drag on the handle never opens the editor.
            Box(Modifier.weight(1f).clickable(onClickLabel = "Edit step") { onEdit("steps", step) }.padding(horizontal = 12.dp, vertical = 12.dp)) { Column(Modifier.fillMaxWidth()) { Text(instruction, style = MaterialTheme.typography.titleMedium); Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } }
            // The handle's accessibility label is the instruction, or the tag name when the
            // instruction is blank.
            RoutineHierarchyEditorHandle(handles, rows, currentTransform, haptics, slots, threshold, pointer, drag, target, container, label = instruction)
        }
    }
    // While dragging, scrolls the viewport when the pointer nears its top or bottom edge and keeps the drop target current.
    LaunchedEffect(drag.value?.node?.key) { var previous = withFrameNanos { it }; while (drag.value != null) { val now = withFrameNanos { it }; val seconds = ((now - previous) / 1_000_000_000f).coerceAtMost(0.05f); previous = now; viewport?.let { current -> val bounds = current.bounds; val pressure = when { pointer.value.y < bounds.top + threshold -> -((bounds.top + threshold - pointer.value.y) / threshold).coerceIn(0f, 1f); pointer.value.y > bounds.bottom - threshold -> ((pointer.value.y - bounds.bottom + threshold) / threshold).coerceIn(0f, 1f); else -> 0f }; if (pressure != 0f) current.scroll.scrollBy(pressure * scrollSpeed * seconds) }; drag.value?.let { target.value = chooseTarget(slots, it, threshold, pointer.value) } } }
    // The Box's window top-left is stored in root so the preview can convert window coordinates
    // into offsets inside this Box.
    Box(Modifier.fillMaxWidth().onGloballyPositioned { root = it.boundsInWindow().topLeft }, contentAlignment = Alignment.TopStart) {
        Column(horizontalAlignment = Alignment.Start) {
            // Top-level slot positions count gaps from the top: slot (0, 0) sits before the first
            // node, and the slot after the node at index i is (0, i + 1).
            DropSlotZone(slots, target.value, 0L, 0)
            nodes.forEachIndexed { index, container ->
                key(container.key) {
                    // A step is drawn as a bare row; a group is drawn as an outlined card.
                    if (container.kind == "steps") {
                        stepRow(container)
                    } else OutlinedCard(Modifier.fillMaxWidth().onGloballyPositioned { rows[container.key] = it.boundsInWindow() }.graphicsLayer { alpha = if (drag.value?.node?.key == container.key) 0.2f else 1f }) {
                        // The card content receives factories for handles and for drop slots with
                        // the group's id as parent. As a result, slots inside a group have a
                        // nonzero parent, and chooseTarget lets only steps target them.
                        RoutineHierarchyEditorCardContent(container, steps, onAddChild, onEdit, { node, label -> RoutineHierarchyEditorHandle(handles, rows, currentTransform, haptics, slots, threshold, pointer, drag, target, node, label = label) }, { parent, position -> DropSlotZone(slots, target.value, parent, position) }, stepRow)
                    }
                    // With three nodes this emits slots 1, 2 and 3 after the leading slot 0, so
                    // dropping below the last node sends position 3.
                    DropSlotZone(slots, target.value, 0L, index + 1)
                }
            }
        }
        drag.value?.let { active ->
            val offset = active.frame.topLeft + pointer.value - active.start - root
            // The offset moves the row's starting position by the pointer's travel since the drag
            // began, expressed inside the Box. For example, a frame top of 300, start y 320,
            // pointer y 420 and root y 100 give 300 + 420 - 320 - 100 = 300: the row's local 200
            // plus the 100 px moved. The preview matches the row's width, is drawn above the list
            // and is hidden from accessibility.
            Surface(Modifier.offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }.width(with(density) { (active.frame.right - active.frame.left).toDp() }).zIndex(1f).clearAndSetSemantics { }, MaterialTheme.shapes.medium, tonalElevation = 4.dp, shadowElevation = 8.dp) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A group's preview shows its label; a step's preview shows its instruction,
                    // or "Step" when blank.
                    val value = active.node.value; Text(if (active.node.kind == "groups") value.optString("label") else value.optString("instruction").ifBlank { "Step" }, style = MaterialTheme.typography.titleMedium)
                    // The subtitle is "Rotation" for rotation mode; any other mode is shown as a
                    // timebox with its time limit.
                    if (active.node.kind == "groups") { Text(if (value.optString("mode") == "rotation") "Rotation" else "Timebox · " + durationText(value.optInt("timeLimitSeconds")), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        // The dragged group's preview lists its child steps in position order.
                        steps.filter { it.optLong("parentId") == active.node.id }.sortedBy { it.optInt("position") }.forEach { Text(it.optString("instruction").ifBlank { "Step" }) }
                    } else Text(durationText(value.optInt("seconds")), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Draws one drop gap and keeps its window bounds in slots so chooseTarget can consider it.
 */
@Composable
private fun DropSlotZone(slots: MutableMap<DropSlot, Rect>, target: DropSlot?, parent: Long, position: Int) {
    // A 12 dp strip that shows a 3 dp primary-colored line only when it equals the current target.
    // Its bounds are rewritten on every layout pass, so after scrolling the map holds current
    // positions.
    val slot = DropSlot(parent, position); DisposableEffect(slot) { DropSlotDisposable(slots, slot) }; Box(Modifier.fillMaxWidth().height(12.dp).testTag("drop:${slot.key}").onGloballyPositioned { slots[slot] = it.boundsInWindow() }, contentAlignment = Alignment.Center) { if (target == slot) Box(Modifier.fillMaxWidth().height(3.dp).background(MaterialTheme.colorScheme.primary)) }
}

/**
 * Groups may only land in top-level slots (parent 0); steps may land anywhere. A slot qualifies
 * when the pointer's x lies within its bounds widened by threshold on both sides. Among qualifying
 * slots, the one whose vertical center is closest to the pointer wins. The result is null when
 * none qualify.
 */
private fun chooseTarget(slots: Map<DropSlot, Rect>, drag: HierarchyDrag, threshold: Float, pointer: Offset): DropSlot? = slots.filter { (slot, rect) -> (drag.node.kind == "steps" || slot.parent == 0L) && pointer.x >= rect.left - threshold && pointer.x <= rect.right + threshold }.minByOrNull { abs(it.value.center.y - pointer.y) }?.key

/**
 * The drag and target state are cleared in every case. The transform is sent only on commit with
 * both a drag and a destination present, so a cancelled gesture or a release with no target
 * changes nothing.
 */
private fun finishDrag(drag: MutableState<HierarchyDrag?>, target: MutableState<DropSlot?>, currentTransform: State<(JSONObject) -> Unit>, commit: Boolean) { val active = drag.value; val destination = target.value; if (commit && active != null && destination != null) currentTransform.value(JSONObject().put("operation", "drop").put("kind", active.node.kind).put("nodeId", active.node.id).put("parentId", destination.parent).put("position", destination.position)); drag.value = null; target.value = null }

/**
 * The node's key is the dictionary key for both the handle and the row bounds that a drag needs.
 */
@Composable
private fun RoutineHierarchyEditorHandle(handles: MutableMap<String, Rect>, rows: MutableMap<String, Rect>, currentTransform: State<(JSONObject) -> Unit>, haptics: HapticFeedback, slots: MutableMap<DropSlot, Rect>, threshold: Float, pointer: MutableState<Offset>, drag: MutableState<HierarchyDrag?>, target: MutableState<DropSlot?>, node: HierarchyNode, label: String) { DisposableEffect(node.key) { NodeHandleRowDisposable(handles, node, rows) }
    // Offers "Move up" and "Move down" as accessibility actions, sending a "move" operation with
    // direction -1 or 1 instead of a drag. Each action reports itself as handled.
    val actions = listOf(-1 to "Move up", 1 to "Move down").map { (direction, description) -> CustomAccessibilityAction(description) { currentTransform.value(JSONObject().put("operation", "move").put("kind", node.kind).put("nodeId", node.id).put("direction", direction)); true } }
    // onDragStart does nothing until both the row and the handle have been laid out. Pointer
    // positions are the handle's window top-left plus the gesture's local position, so they stay
    // in window coordinates as the list scrolls. Each drag change is consumed, and the target is
    // recomputed on every move.
    Box(Modifier.size(48.dp).onGloballyPositioned { handles[node.key] = it.boundsInWindow() }.semantics(mergeDescendants = false) { contentDescription = "Reorder $label"; customActions = actions }.pointerInput(node.key) { detectDragGestures(onDragStart = { offset -> val row = rows[node.key]; val handle = handles[node.key]; if (row != null && handle != null) { pointer.value = handle.topLeft + offset; drag.value = HierarchyDrag(node, pointer.value, row); haptics.performHapticFeedback(HapticFeedbackType.LongPress); target.value = chooseTarget(slots, drag.value!!, threshold, pointer.value) } }, onDragEnd = { finishDrag(drag, target, currentTransform, true) }, onDragCancel = { finishDrag(drag, target, currentTransform, false) }, onDrag = { change, _ -> change.consume(); val handle = handles[node.key]; if (handle != null) pointer.value = handle.topLeft + change.position; drag.value?.let { target.value = chooseTarget(slots, it, threshold, pointer.value) } }) }, contentAlignment = Alignment.Center) {
        // The icon has no description of its own because the enclosing Box carries "Reorder" plus
        // the label.
        Icon(Icons.Default.DragHandle, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * One top-level step, group or child step; the key is unique across kinds, e.g. "groups:3".
 */
internal data class HierarchyNode(val kind: String, val id: Long, val value: JSONObject) { val key get() = "$kind:$id" }

/**
 * A drag in progress: the node, the pointer where it started and the row's window bounds then.
 */
internal data class HierarchyDrag(val node: HierarchyNode, val start: Offset, val frame: Rect)
