package com.altalin.ui.debug

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.altalin.diagnostics.DiagnosticsLog
import java.io.File

private const val SHARE_DIR = "diagnostics"

private const val SHARE_FILE_NAME = "altalin_diagnostics.log"

/**
 * On-demand diagnostics log export: writes the recent log text into a file in
 * [context]'s cache dir and launches the system share sheet with a FileProvider
 * URI for it. Returns `true` when the chooser was launched, `false` when the log
 * is blank or writing the file, creating the URI or launching the chooser fails.
 *
 * The log leaves the device only when the user explicitly shares it.
 */
internal fun shareDiagnosticsLog(context: Context): Boolean {
    val text = DiagnosticsLog.readRecentLog()
    if (text.isBlank()) return false
    val exported =
        runCatching {
            val dir = File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
            val file = File(dir, SHARE_FILE_NAME)
            // Each export overwrites the same cache file, so only the latest log is kept there.
            file.writeText(text)
            file
        }.getOrNull() ?: return false

    val uri =
        runCatching {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                exported,
            )
        }.getOrNull() ?: return false

    val send =
        Intent(Intent.ACTION_SEND)
            .apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, SHARE_FILE_NAME)
                // Lets the receiving app read the content URI without broader file access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
    val chooser =
        Intent.createChooser(send, "Share diagnostics log")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A failure to launch the chooser yields false instead of crashing.
    return runCatching { context.startActivity(chooser) }.isSuccess
}
