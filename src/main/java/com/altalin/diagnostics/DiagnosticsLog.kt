package com.altalin.diagnostics

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Wraps android.util.Log so every line is both shown in logcat AND kept in
// a rolling in-memory buffer + an on-disk file, so the last crash and the
// recent log can be read back from the app itself.
//
// Also the hook point for Firebase Crashlytics: every line is forwarded to
// its log, errors with a throwable are recorded as exceptions, and anything
// uncaught gets recorded as a fatal crash before the previous handler runs.
object DiagnosticsLog {

    private const val MAX_ENTRIES = 500
    private const val LOG_FILE_NAME = "altalin_diagnostics.log"
    private const val CRASH_FILE_NAME = "altalin_last_crash.txt"
    private const val MAX_LOG_FILE_BYTES = 512 * 1024

    private val lock = Any()
    private val entries = ArrayDeque<Entry>()
    private var installed = false
    private var logFile: File? = null
    private var crashFile: File? = null

    data class Entry(
        val at: Instant,
        val level: Char,
        val tag: String,
        val message: String,
        val throwable: Throwable?,
    )

    fun install(context: Context) {
        synchronized(lock) {
            // Only the first call takes effect, so the crash handler is never chained twice and
            // the file paths never change once set.
            if (installed) return
            installed = true
            val dir = context.filesDir
            logFile = File(dir, LOG_FILE_NAME)
            crashFile = File(dir, CRASH_FILE_NAME)
        }

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        /**
         * Recording is wrapped so a failure there still reaches the previous handler, which keeps
         * the platform's normal crash behaviour.
         */
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { recordCrash(thread, throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun d(tag: String, message: String) = record('D', tag, message, null)

    fun i(tag: String, message: String) = record('I', tag, message, null)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        record('W', tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        record('E', tag, message, throwable)

    fun setUserFingerprint(fingerprint: String) {
        runCatching { FirebaseCrashlytics.getInstance().setUserId(fingerprint) }
    }

    fun setFamilyMemberCount(count: Int) {
        runCatching { FirebaseCrashlytics.getInstance().setCustomKey("family_member_count", count) }
    }

    private fun record(level: Char, tag: String, message: String, throwable: Throwable?) {
        when (level) {
            'D' -> Log.d(tag, message)
            'I' -> Log.i(tag, message)
            'W' -> Log.w(tag, message, throwable)
            else -> Log.e(tag, message, throwable)
        }

        val entry = Entry(Instant.now(), level, tag, message, throwable)
        // Buffer update and file append share the lock so lines from different threads are never
        // interleaved in the file.
        synchronized(lock) {
            entries.addLast(entry)
            // Caps the buffer at 500 entries by dropping the oldest first.
            while (entries.size > MAX_ENTRIES) entries.removeFirst()
            appendToFileLocked(logFile, formatEntry(entry))
        }

        // Every Crashlytics call is wrapped so a Crashlytics failure never breaks logging.
        runCatching {
            FirebaseCrashlytics.getInstance().log("$level/$tag: $message")
        }
        // Warnings with a throwable only reach logcat, the buffer and the file; only errors become
        // recorded exceptions.
        if (level == 'E' && throwable != null) {
            runCatching { FirebaseCrashlytics.getInstance().recordException(throwable) }
        }
    }

    private fun recordCrash(thread: Thread, throwable: Throwable) {
        val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        val text = "FATAL ${formatTimestamp(Instant.now())} thread=${thread.name}\n$stack"
        Log.e("AltaLin.FATAL", text)
        synchronized(lock) {
            entries.addLast(
                Entry(Instant.now(), 'E', "FATAL", "Uncaught exception on ${thread.name}", throwable),
            )
            // Overwritten on each crash, so only the latest crash is kept.
            crashFile?.let { runCatching { it.writeText(text) } }
            appendToFileLocked(logFile, text)
        }
        runCatching { FirebaseCrashlytics.getInstance().recordException(throwable) }
    }

    // Returns the stack trace of the most recent crash recorded on this
    // device (persisted to disk), or null if none. The file outlives the
    // process, unlike the in-memory buffer.
    fun readLastCrash(): String? = crashFile?.takeIf { it.exists() }?.let { runCatching { it.readText() }.getOrNull() }

    fun clearLastCrash() {
        crashFile?.let { runCatching { it.delete() } }
    }

    // Reads back the on-disk log (up to ~512KB of recent history, trimmed
    // when it gets too big), or an empty string if there is none.
    fun readRecentLog(): String =
        logFile?.takeIf { it.exists() }?.runCatching { readText() }?.getOrNull().orEmpty()

    /**
     * Caller must hold the lock. Before install the file is null and nothing is written.
     */
    private fun appendToFileLocked(file: File?, text: String) {
        file ?: return
        runCatching {
            file.appendText(text + "\n")
            if (file.length() > MAX_LOG_FILE_BYTES) {
                // Keep roughly the most recent half by truncating in place.
                val content = file.readText()
                // takeLast counts characters, not bytes: past 524288 bytes it keeps the last
                // 262144 characters, which can start mid-line.
                file.writeText(content.takeLast(MAX_LOG_FILE_BYTES / 2))
            }
        }
    }

    private fun formatEntry(entry: Entry): String {
        val header = "${formatTimestamp(entry.at)} ${entry.level}/${entry.tag}: ${entry.message}"
        return entry.throwable?.let { throwable ->
            val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
            "$header\n$stack"
        } ?: header
    }

    /**
     * No year; the time is in the device's local zone.
     */
    private fun formatTimestamp(instant: Instant): String =
        DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault())
            .format(instant)
}
