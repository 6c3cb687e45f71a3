/*
 * Shows a modal bottom sheet with one list item per TransferDetail: the member's display name over
 * a status line built by transferDetailText. The sheet only reads the list it is given and reports
 * back through callbacks, onRetry from the button and onDismiss when the sheet is dismissed. For
 * failed rows, the attempt count is compared with TransferRetryPolicy.MAX_ATTEMPTS to decide
 * whether to append the no-more-retries note.
 */
package com.altalin.ui.media

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.altalin.R
import com.altalin.data.local.entity.TransferState
import com.altalin.data.local.relation.TransferDetail
import com.altalin.data.sync.TransferRetryPolicy

/**
 * Per-member sync status of one photo: one row per family member it is sent to. A failed row
 * gives the reason, the attempt count and the last attempt's time, and says when no more retries
 * will happen. "Retry now" shows when any row failed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncDetailsSheet(
    details: List<TransferDetail>,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.media_sync_details_title),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            // An empty list still opens the sheet with its title, but shows a placeholder text
            // instead of rows. Since no row can then be FAILED, no retry button appears either.
            if (details.isEmpty()) {
                Text(
                    stringResource(R.string.media_sync_details_empty),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                )
            }
            details.forEach { detail ->
                ListItem(
                    headlineContent = { Text(detail.peerDisplayName) },
                    supportingContent = { Text(transferDetailText(detail)) },
                )
                // A divider follows every row, the last one included.
                HorizontalDivider()
            }
            // One failed row is enough to offer the button; onRetry takes no argument, so which
            // transfers it retries is left to the caller.
            if (details.any { it.state == TransferState.FAILED }) {
                TextButton(onClick = onRetry, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(stringResource(R.string.media_failure_retry_now))
                }
            }
        }
    }
}

/** The status line of one member's transfer. */
@Composable
private fun transferDetailText(detail: TransferDetail): String = when (detail.state) {
    TransferState.ACKED -> stringResource(R.string.media_sync_detail_delivered)
    // IN_PROGRESS and SENT share one label, so only ACKED is shown as delivered.
    TransferState.IN_PROGRESS, TransferState.SENT -> stringResource(R.string.media_sync_detail_in_progress)
    TransferState.PENDING -> stringResource(R.string.media_sync_detail_pending)
    TransferState.FAILED -> {
        // A null errorMessage falls back to a generic unknown-error string, so the reason slot is
        // never empty.
        val reason = detail.errorMessage ?: stringResource(R.string.media_failure_unknown_error)
        // attemptCount is passed twice, once to pick the plural form and once as the format
        // argument; for example, 3 selects the form for three and fills in 3.
        val attempts = pluralStringResource(R.plurals.media_failure_attempts, detail.attemptCount, detail.attemptCount)
        // With a lastAttemptAt, the time is formatted relative to now and the longer template is
        // used. Without it, the shorter template carries only the reason and attempts.
        val text = detail.lastAttemptAt?.let { at ->
            val time = DateUtils.getRelativeTimeSpanString(at.toEpochMilli()).toString()
            stringResource(R.string.media_failure_reason_with_attempts_and_time, reason, attempts, time)
        } ?: stringResource(R.string.media_failure_reason_with_attempts, reason, attempts)
        // Past the retry budget, the sync worker gives up on this transfer.
        if (detail.attemptCount >= TransferRetryPolicy.MAX_ATTEMPTS) {
            // The comparison is >=, so the suffix already shows on the attempt that reaches the
            // limit. It is appended straight after the chosen template text.
            text + stringResource(R.string.media_failure_wont_retry_suffix)
        } else {
            text
        }
    }
}
