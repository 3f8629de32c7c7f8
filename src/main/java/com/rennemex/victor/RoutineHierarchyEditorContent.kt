/*
 * Renders a group's card content in Compose. It shows a clickable header with the group's label
 * and either a rotation note or a timebox duration, with a drag handle beside it. Below come the
 * group's child steps, with a drop slot before the first step and one after each step, then an add
 * button. The caller supplies the handle, slot and step composables, and edits and additions are
 * reported through callbacks.
 */
package com.rennemex.victor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * Card content for a group: its header with a drag handle, the group's child steps
 * separated by drop slots, and a button to add a child.
 */
@Composable
internal fun ColumnScope.RoutineHierarchyEditorCardContent(
    node: HierarchyNode,
    steps: List<JSONObject>,
    onAddChild: (Long) -> Unit,
    onEdit: (String, JSONObject) -> Unit,
    handle: @Composable (HierarchyNode, String) -> Unit,
    slot: @Composable (Long, Int) -> Unit,
    step: @Composable (HierarchyNode) -> Unit,
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the header all leftover width, keeping the handle at the row's end.
            Box(Modifier.weight(1f).clickable(
                onClickLabel = "Edit group",
            ) { onEdit(node.kind, node.value) }.padding(horizontal = 12.dp, vertical = 12.dp)) {
                Column(Modifier.fillMaxWidth()) {
                    Text(
                        text = node.value.optString("label"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Any mode other than "rotation", including a missing one, shows the timebox;
                    // an absent limit reads as 0.
                    Text(
                        if (node.value.optString("mode") == "rotation") "Rotation · one child per run"
                        else "Timebox · " + durationText(node.value.optInt("timeLimitSeconds")),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            handle(node, node.value.optString("label"))
        }
        // Slot indices count gaps: with two children, the slots are 0, 1 and 2.
        slot(node.id, 0)
        // Only steps whose parentId equals this group's id are shown, ordered by stepSortKey.
        steps.filter { it.optLong("parentId") == node.id }.sortedBy(::stepSortKey).forEachIndexed { index, child ->
            key(child.optLong("id")) {
                step(HierarchyNode("steps", child.optLong("id"), child))
                slot(node.id, index + 1)
            }
        }
        TextButton(onClick = { onAddChild(node.id) }) {
            Text("Add step")
        }
    }
}
