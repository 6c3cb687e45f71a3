/*
 * Shows a group header's trailing controls: a menu button with its dropdown, present only when
 * there are several groups, followed by an expand/collapse glyph. Menu visibility runs through the
 * shared menuForGroupId. The button stores this section's id, the dropdown stays open while the
 * stored id matches, and dismissing resets it to null, so at most one group's menu is open at a
 * time.
 */
package com.altalin.ui.family

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altalin.ui.theme.materialSymbolsIcons

@Composable
internal fun FamilySectionTrailing(
  section: FamilySection,
  sections: State<List<FamilySection>>,
  menuForGroupId: MutableState<Long?>,
  groupPendingRename: MutableState<FamilySection?>,
  groupPendingLeave: MutableState<FamilySection?>,
  isExpanded: Boolean,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // With only one group, the menu button and dropdown are left out entirely.
    if (sections.value.size > 1) {
      Box(contentAlignment = Alignment.TopStart) {
        val onMenuClick = remember(section) { { menuForGroupId.value = section.groupId } }
        IconButton(onClick = onMenuClick, modifier = Modifier.padding(end = 4.dp)) {
          FamilySectionMenuIcon()
        }
        val menuExpanded = menuForGroupId.value == section.groupId
        val onMenuDismiss = remember { { menuForGroupId.value = null } }
        DropdownMenu(expanded = menuExpanded, onDismissRequest = onMenuDismiss) {
          FamilyMenuContent(
            section = section,
            menuForGroupId = menuForGroupId,
            groupPendingRename = groupPendingRename,
            groupPendingLeave = groupPendingLeave,
          )
        }
      }
    }
    // One of two glyphs from the materialSymbolsIcons font, chosen by isExpanded, shows whether
    // the group is open.
    Text(
      text = if (isExpanded) "\uE5C5" else "\uE5CC",
      fontFamily = materialSymbolsIcons,
      fontSize = 24.sp,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
