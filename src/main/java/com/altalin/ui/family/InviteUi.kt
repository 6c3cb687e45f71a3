/*
 * Compose UI for household invitations: a dialog that picks an invitation lifetime from the
 * InviteTtl entries, and a bottom sheet that lists existing invitations with their remaining time
 * and share or revoke buttons. The only state held here is the dialog's current selection.
 * Creating, sharing, revoking and closing all go out through callbacks, so the caller owns the
 * data and decides when each surface disappears.
 */
package com.altalin.ui.family

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.altalin.R
import java.time.Duration
import java.time.Instant

/**
 * Dialogue de création : choix de la durée de l'invitation (défaut 1 jour).
 * Le choix est une sélection unique matérialisée par des [RadioButton].
 */
@Composable
fun CreateInviteDialog(
    onCreate: (InviteTtl) -> Unit,
    onDismiss: () -> Unit,
) {
    // Kept with remember, so the choice survives recomposition but resets to ONE_DAY whenever the
    // dialog leaves and re-enters composition.
    var selected by remember { mutableStateOf(InviteTtl.ONE_DAY) }
    // Confirming only reports the current selection through onCreate and does not close the
    // dialog, so the caller must stop showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCreate(selected) }) {
                Text(stringResource(R.string.invite_create_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
        title = { Text(stringResource(R.string.invite_create_title)) },
        text = {
            Column {
                Text(stringResource(R.string.invite_create_body))
                Column(modifier = Modifier.padding(top = 12.dp)) {
                    // One row per InviteTtl entry, in declaration order. Each radio's click
                    // replaces selected, which keeps exactly one button checked. The label text
                    // has no click handler, so only the radio button changes the choice.
                    InviteTtl.entries.forEach { ttl ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = selected == ttl,
                                onClick = { selected = ttl },
                            )
                            Text(
                                stringResource(ttl.labelRes),
                                modifier = Modifier.padding(start = 4.dp),
                            )
                        }
                    }
                }
            }
        },
    )
}

/** Libellé « Expire dans …/Expiré » d'une invitation. */
@Composable
fun inviteExpiryText(expiresAt: Instant, now: Instant = Instant.now()): String {
    // Negative once expiresAt has passed. The default now is read when the function runs, so the
    // label only changes when the caller recomposes.
    val remaining = Duration.between(now, expiresAt)
    return when {
        // Exactly zero remaining already counts as expired.
        remaining.isNegative || remaining.isZero -> stringResource(R.string.invite_expired)
        // toMinutes truncates, so 30 seconds left shows 0 minutes and 59m59s shows 59.
        remaining.toMinutes() < 60 ->
            stringResource(R.string.invite_expiry_minutes, remaining.toMinutes())
        // Truncation also applies here: 23h59m shows 23 hours, while 25h and 47h both fall to the
        // days branch and show 1 day.
        remaining.toHours() < 24 ->
            stringResource(R.string.invite_expiry_hours, remaining.toHours())
        else -> stringResource(R.string.invite_expiry_days, remaining.toDays())
    }
}

/**
 * Feuille « Invitations de la maison » : liste les invitations avec leur expiration
 * et les actions Partager/Révoquer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteListSheet(
    invites: List<InviteUiModel>,
    onShareAgain: (InviteUiModel) -> Unit,
    onRevoke: (InviteUiModel) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.invite_list_title),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            // An empty list leaves only the title in the sheet. Each row computes its expiry label
            // at composition time.
            invites.forEach { invite ->
                ListItem(
                    headlineContent = {
                        Text(stringResource(R.string.invite_row_title, invite.friendlyName))
                    },
                    supportingContent = { Text(inviteExpiryText(invite.expiresAt)) },
                    trailingContent = {
                        Row {
                            TextButton(onClick = { onShareAgain(invite) }) {
                                Text(stringResource(R.string.action_share))
                            }
                            TextButton(onClick = { onRevoke(invite) }) {
                                Text(stringResource(R.string.invite_revoke))
                            }
                        }
                    },
                )
                // Drawn after every row, including the last one.
                HorizontalDivider()
            }
        }
    }
}

/** The invite's label, or the default list label when it has none. */
private val InviteUiModel.friendlyName: String
    /**
     * The default string is used only when label is null; an empty label is shown as is.
     */
    @Composable get() = label ?: stringResource(R.string.invite_list_item_default_label)
