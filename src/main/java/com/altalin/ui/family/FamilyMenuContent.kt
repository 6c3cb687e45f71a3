package com.altalin.ui.family

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.altalin.R

/**
 * The group menu's items. Each one closes the menu and hands the group to the screen, which then
 * shows the rename dialog or the leave confirmation.
 */
@Composable
internal fun FamilyMenuContent(
    section: FamilySection,
    menuForGroupId: MutableState<Long?>,
    groupPendingRename: MutableState<FamilySection?>,
    groupPendingLeave: MutableState<FamilySection?>,
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.groups_rename_action)) },
        onClick = {
            menuForGroupId.value = null
            groupPendingRename.value = section
        },
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.groups_leave_action)) },
        onClick = {
            menuForGroupId.value = null
            groupPendingLeave.value = section
        },
    )
}
