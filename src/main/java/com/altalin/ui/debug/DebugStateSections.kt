/*
 * Holds small, stateless building blocks for the debug state screen: a top-bar back arrow, a
 * runtime section and a labelled switch row. The back arrow and the switch row hand user input to
 * the callbacks they are given. The runtime section's buttons call DebugStateViewModel directly
 * through method references, so each tap runs the action with no confirmation.
 */
package com.altalin.ui.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.altalin.R

/** The top bar's back arrow. */
@Composable
internal fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The content description comes from a string resource so screen readers can announce the
        // button, and the AutoMirrored icon flips in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }
}

/** Runtime actions: replay the first-run tour, probe every peer's transports. */
@Composable
internal fun RuntimeSettingsSection(viewModel: DebugStateViewModel) {
    SectionHeader("runtime")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Method references hand the view model's functions straight to the buttons as click
        // handlers; nothing here tracks whether an action is still running.
        OutlinedButton(onClick = viewModel::resetAppTour) { Text("Replay app tour") }
        OutlinedButton(onClick = viewModel::probeAllPeers) { Text("Probe all peers") }
    }
}

/** A developer-only switch with its title and an explanation. */
@Composable
internal fun DevOnlySettingRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the switch leaves free, so long
        // descriptions wrap rather than pushing the switch off the row.
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The switch is controlled: it shows only the checked value it is given, so it changes
        // only once the caller feeds a new value back from onCheckedChange.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
