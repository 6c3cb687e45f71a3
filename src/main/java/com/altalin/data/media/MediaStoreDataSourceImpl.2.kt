package com.altalin.data.media

import android.database.Cursor
import java.time.Instant

/**
 * A column index below zero means the column is absent, so it reads as empty.
 */
private fun Cursor.getStringOrEmpty(col: Int): String =
    if (col < 0 || isNull(col)) "" else getString(col) ?: ""

private fun Cursor.getLongOrZero(col: Int): Long =
    if (col < 0 || isNull(col)) 0L else getLong(col)

private fun Cursor.getLongOrNull(col: Int): Long? =
    if (col < 0 || isNull(col)) null else getLong(col)

private fun Cursor.getIntOrNull(col: Int): Int? =
    if (col < 0 || isNull(col)) null else getInt(col)

private fun Cursor.getMillisAsInstant(col: Int): Instant? {
    if (col < 0 || isNull(col)) return null
    val millis = getLong(col)
    // Zero or negative millis yield null rather than the 1970 epoch instant.
    return if (millis > 0) Instant.ofEpochMilli(millis) else null
}
