package com.altalin.ui.family

import android.content.Context
import android.content.Intent
import com.altalin.R

/**
 * Hands the invite link to the platform share sheet, through a chooser rather than a particular
 * app.
 */
fun shareInviteLinkIntent(context: Context, link: String): Intent {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_share_message, link))
    }
    // The chooser makes the user pick the target app each time instead of using a remembered
    // default.
    return Intent.createChooser(send, context.getString(R.string.invite_share_chooser_title))
}
