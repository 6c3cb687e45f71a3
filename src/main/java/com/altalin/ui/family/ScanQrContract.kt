package com.altalin.ui.family

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Asks a QR scanner app for one code, through the scanner intent that ZXing's Barcode Scanner
 * and compatible apps answer. The input is the prompt shown while scanning; the result is the
 * scanned text, or null when the scan was cancelled.
 */
internal class ScanQrContract : ActivityResultContract<String, String?>() {
    override fun createIntent(context: Context, input: String): Intent =
        Intent(SCAN_ACTION)
            .putExtra(EXTRA_SCAN_FORMATS, QR_CODE_FORMAT)
            .putExtra(EXTRA_PROMPT_MESSAGE, input)

    override fun parseResult(resultCode: Int, intent: Intent?): String? =
        if (resultCode == Activity.RESULT_OK) intent?.getStringExtra(EXTRA_SCAN_RESULT) else null

    companion object {
        const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        const val EXTRA_SCAN_RESULT = "SCAN_RESULT"
        private const val EXTRA_SCAN_FORMATS = "SCAN_FORMATS"
        private const val EXTRA_PROMPT_MESSAGE = "PROMPT_MESSAGE"
        private const val QR_CODE_FORMAT = "QR_CODE"
    }
}
