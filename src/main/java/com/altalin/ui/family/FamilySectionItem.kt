/*
 * Draws one family group's header row in a lazy list and ties its gestures to state the caller
 * owns. A tap toggles the group's id in collapsedGroupIds, a long press stores it in
 * menuForGroupId, and FamilySectionTrailing reads those same states to show the menu and the
 * expand glyph.
 */
package com.altalin.ui.family

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed because combinedClickable, used here for the long press, is marked with
 * ExperimentalFoundationApi.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.FamilySectionItem(
  section: FamilySection,
  isExpanded: Boolean,
  sections: State<List<FamilySection>>,
  menuForGroupId: MutableState<Long?>,
  collapsedGroupIds: MutableState<Set<Long>>,
  groupPendingRename: MutableState<FamilySection?>,
  groupPendingLeave: MutableState<FamilySection?>,
) {
  // Tapping an expanded group adds its id to collapsedGroupIds, and tapping a collapsed group
  // removes it. For example, {3} becomes {3, 5} when expanded group 5 is tapped. onClick is keyed
  // on isExpanded so it is rebuilt when that value flips; a stale lambda would keep adding the id.
  // The long-press size check matches FamilySectionTrailing, which shows no menu when there is a
  // single group.
  ListItem(
    modifier =
      Modifier
        .combinedClickable(
          // Long press opens the group menu, but only when there is more than one group.
          onLongClick = remember(sections, section) {
            { if (sections.value.size > 1) menuForGroupId.value = section.groupId }
          },
          onClick = remember(isExpanded, section) {
            { collapsedGroupIds.value =
              if (isExpanded) collapsedGroupIds.value + section.groupId
              else collapsedGroupIds.value - section.groupId
            }
          },
        )
        .padding(vertical = 4.dp),
    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    headlineContent = { FamilySectionHeadline(section) },
    supportingContent = { FamilySectionSupporting(section) },
    trailingContent = {
      FamilySectionTrailing(
        section = section,
        sections = sections,
        menuForGroupId = menuForGroupId,
        groupPendingRename = groupPendingRename,
        groupPendingLeave = groupPendingLeave,
        isExpanded = isExpanded,
      )
    },
  )
  // A divider follows every header row.
  HorizontalDivider()
}
