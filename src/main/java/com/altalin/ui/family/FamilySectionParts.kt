package com.altalin.ui.family

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.sp
import com.altalin.R
import com.altalin.ui.theme.materialSymbolsIcons

/** The group's name, as the headline of its header row. */
@Composable
internal fun FamilySectionHeadline(section: FamilySection) {
    Text(section.groupName, style = MaterialTheme.typography.titleMedium)
}

/** The group's member count, under its name. */
@Composable
internal fun FamilySectionSupporting(section: FamilySection) {
    Text(
        pluralStringResource(
            R.plurals.family_group_member_count,
            section.members.size,
            section.members.size,
        ),
    )
}

/** The more_vert glyph of the group menu button. */
@Composable
internal fun FamilySectionMenuIcon() {
    Text(
        text = "\uE5D4",
        fontFamily = materialSymbolsIcons,
        fontSize = 24.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
