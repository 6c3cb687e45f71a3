/*
 * Shows one dialog for each pairing state and turns pairing failures into localized messages. The
 * caller owns the state; the dialogs only report user actions back through onCancel and onDone,
 * and never change the state themselves. The Showing state draws a QR code made by qrBitmap. The
 * Failed state picks between two message tables, one for invite joins and one for ordinary
 * pairing, based on its isInviteJoin flag.
 */
package com.altalin.ui.family

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.altalin.R
import com.altalin.pairing.PairingError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Composes a pairing dialog overlay for the given [state], or renders nothing if [state] is
 * [PairingUiState.Idle]/[PairingUiState.Scanning].
 *
 * QR generation is synchronous CPU work via ZXing's `MultiFormatWriter`, run on
 * `Dispatchers.Default` to keep it off the main thread, and only regenerated when the
 * QR text itself changes.
 */
@Composable
fun PairingDialog(
    state: PairingUiState,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    when (state) {
        // No dialog is emitted here, so an open dialog disappears as soon as the state changes to
        // either of these.
        PairingUiState.Idle, PairingUiState.Scanning -> Unit
        is PairingUiState.Showing -> {
            // The initial value is null, so the first frames show the spinner branch. Keying on
            // qrText restarts the producer when the code changes. The bitmap is generated at 512
            // px and scaled down to 240 dp for display.
            val qr by produceState<ImageBitmap?>(null, key1 = state.qrText) {
                value = withContext(Dispatchers.Default) {
                    qrBitmap(state.qrText, 512).asImageBitmap()
                }
            }
            AlertDialog(
                onDismissRequest = onCancel,
                title = { Text(stringResource(R.string.pairing_show_code_title)) },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // qr is a delegated property, so Kotlin cannot smart-cast it. Copying it
                        // to a local value lets the null check narrow the type.
                        val bmp = qr
                        if (bmp != null) {
                            Image(
                                bitmap = bmp,
                                contentDescription = stringResource(R.string.pairing_qr_content_description),
                                modifier = Modifier.size(240.dp),
                            )
                        } else {
                            // The placeholder uses the same 240 dp box as the image, so the dialog
                            // keeps its size when the QR code arrives.
                            Box(
                                modifier = Modifier.size(240.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                        Spacer(Modifier.size(16.dp))
                        Text(stringResource(R.string.pairing_waiting_other_phone))
                    }
                },
                confirmButton = {
                    TextButton(onClick = onCancel) { Text(stringResource(R.string.action_cancel)) }
                },
            )
        }
        // onDismissRequest is empty and there are no buttons. Back presses and outside taps do
        // nothing, so this dialog stays up until the caller moves the state on.
        PairingUiState.Connecting -> {
            AlertDialog(
                onDismissRequest = {},
                title = { Text(stringResource(R.string.pairing_connecting_title)) },
                text = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator()
                        Spacer(Modifier.size(16.dp))
                        Text(stringResource(R.string.pairing_discovering_other_phone))
                    }
                },
                confirmButton = {},
            )
        }
        is PairingUiState.Joining -> {
            // Here, dismissing the dialog and pressing the Cancel button both call onCancel, so
            // the user can leave a join while it is still waiting.
            AlertDialog(
                onDismissRequest = onCancel,
                title = { Text(stringResource(R.string.pairing_joining_title, state.inviterName)) },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                        Spacer(Modifier.size(16.dp))
                        Text(stringResource(R.string.pairing_waking_phone, state.inviterName))
                    }
                },
                confirmButton = {
                    TextButton(onClick = onCancel) { Text(stringResource(R.string.action_cancel)) }
                },
            )
        }
        is PairingUiState.Success -> {
            // Both dismissal and the Done button call onDone, so closing the dialog in any way
            // counts as acknowledging success.
            AlertDialog(
                onDismissRequest = onDone,
                title = { Text(stringResource(R.string.pairing_success_title)) },
                text = { Text(stringResource(R.string.pairing_success_text, state.displayName)) },
                confirmButton = {
                    TextButton(onClick = onDone) { Text(stringResource(R.string.action_done)) }
                },
            )
        }
        is PairingUiState.Failed -> {
            // Dismissing a failure calls onDone rather than onCancel, the same as the Dismiss
            // button. The isInviteJoin flag chooses both the title and the message table.
            AlertDialog(
                onDismissRequest = onDone,
                title = {
                    Text(
                        if (state.isInviteJoin) stringResource(R.string.pairing_couldnt_join_title)
                        else stringResource(R.string.pairing_failed_title),
                    )
                },
                text = {
                    Text(
                        if (state.isInviteJoin) inviteErrorMessage(state.error)
                        else pairingErrorMessage(state.error),
                    )
                },
                confirmButton = {
                    TextButton(onClick = onDone) { Text(stringResource(R.string.action_dismiss)) }
                },
            )
        }
    }
}

// Maps a pairing failure to its user-facing message.
@Composable
fun pairingErrorMessage(error: PairingError): String = when (error) {
    // Because this when is an expression on the enum with no else branch, adding a PairingError
    // constant stops compilation until it is mapped here and in inviteErrorMessage.
    PairingError.TIMEOUT -> stringResource(R.string.pairing_error_timeout)
    PairingError.MALFORMED_CODE -> stringResource(R.string.pairing_error_malformed)
    PairingError.AUTH -> stringResource(R.string.pairing_error_auth)
    PairingError.NETWORK -> stringResource(R.string.pairing_error_network)
    PairingError.UNKNOWN -> stringResource(R.string.pairing_error_unknown)
    PairingError.VERSION -> stringResource(R.string.pairing_error_version)
}

// Error copy for failures while joining through an invite.
@Composable
fun inviteErrorMessage(error: PairingError): String = when (error) {
    // This covers the same six constants as pairingErrorMessage, in a different order, using
    // invite-specific strings.
    PairingError.TIMEOUT -> stringResource(R.string.invite_error_timeout)
    PairingError.VERSION -> stringResource(R.string.invite_error_version)
    PairingError.AUTH -> stringResource(R.string.invite_error_auth)
    PairingError.NETWORK -> stringResource(R.string.invite_error_network)
    PairingError.MALFORMED_CODE -> stringResource(R.string.invite_error_malformed)
    PairingError.UNKNOWN -> stringResource(R.string.invite_error_unknown)
}

/** Renders [text] as a square black-on-white QR code bitmap of [sizePx] x [sizePx] pixels. */
fun qrBitmap(text: String, sizePx: Int): Bitmap {
    // ZXing fits the code's modules and its margin into the requested width and height. In the
    // BitMatrix, a true cell marks a dark module.
    val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx)
    // RGB_565 stores 2 bytes per pixel and has no alpha, which suits a pure black-and-white image.
    // At 512 px that is 524,288 bytes, against 1,048,576 bytes for ARGB_8888.
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
    // Each pixel is set one by one, which at 512 px means 262,144 setPixel calls. That per-pixel
    // cost is why the caller runs this off the main thread.
    for (x in 0 until sizePx) {
        for (y in 0 until sizePx) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }
    return bitmap
}
