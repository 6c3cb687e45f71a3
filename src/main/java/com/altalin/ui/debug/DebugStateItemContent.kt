/*
 * Every row reads only from the passed DebugUiState, and the view model is used just for
 * refreshing. The caller supplies logText, which is read only when sharing fails, so it should
 * already hold the full log when this item is composed.
 */
package com.altalin.ui.debug

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item content of the relay / FGS section — status rows plus the
 * refresh and copy/share actions. The log is shared through the system when
 * possible and otherwise copied to the clipboard.
 */
@Composable
internal fun LazyItemScope.DebugStateItemContent(
    state: DebugUiState,
    viewModel: DebugStateViewModel,
    context: Context,
    clipboard: ClipboardManager,
    logText: String,
) {
    KeyValueRow("Relay presence", if (state.relayOnline) "connected" else "offline")
    KeyValueRow(
        "Relay dataSync FGS",
        if (state.fgsBudget.relayFgsActive) "active" else "inactive",
    )
    // A null receiverPort means the receiver is not running; a port such as 8080 displays as
    // "listening on :8080".
    KeyValueRow(
        "LAN receiver",
        state.receiverPort?.let { "listening on :$it" } ?: "not running",
    )
    // Only the usage figure comes from state; the "/ 6h" ceiling is fixed label text.
    KeyValueRow(
        "dataSync budget (est., 24h)",
        "${formatDuration(state.fgsBudget.estimatedUsageMs)} / 6h",
    )
    KeyValueRow("FGS rejections (24h)", state.fgsBudget.rejectionCount.toString())
    KeyValueRow("FGS timeouts (24h)", state.fgsBudget.timeoutCount.toString())

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Refresh only calls the view model; the rows change only when the caller recomposes this
        // item with a new state.
        Button(onClick = viewModel::refresh) { Text("Refresh") }
        OutlinedButton(
            onClick = {
                if (!shareDiagnosticsLog(context)) {
                    clipboard.setText(AnnotatedString(logText))
                }
            },
        ) {
            Text("Share / copy log")
        }
    }
}
