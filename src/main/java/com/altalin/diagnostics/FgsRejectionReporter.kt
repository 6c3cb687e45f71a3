package com.altalin.diagnostics

import java.util.concurrent.atomic.AtomicLong

/**
 * Throttles foreground-service start-rejection reporting: one error is logged per
 * 24 hours; further occurrences are logged at WARN.
 */
object FgsRejectionReporter {

    /**
     * Half of Long.MIN_VALUE makes the first report an ERROR while keeping now - last from
     * overflowing. A start value of Long.MIN_VALUE would overflow to a negative result.
     */
    private val lastReportedAtMs = AtomicLong(Long.MIN_VALUE / 2)

    private val DEFAULT_LOG_ERROR: (String, String, Throwable) -> Unit = { tag, message, throwable ->
        DiagnosticsLog.e(tag, message, throwable)
    }

    private val DEFAULT_LOG_WARN: (String, String, Throwable) -> Unit = { tag, message, throwable ->
        DiagnosticsLog.w(tag, message, throwable)
    }

    /**
     * Reports [throwable] under [tag] as a WARN, or as an ERROR if no error has been
     * reported in the last 24 hours.
     */
    fun report(
        tag: String,
        message: String,
        throwable: Throwable,
        nowMs: () -> Long = System::currentTimeMillis,
        logError: (String, String, Throwable) -> Unit = DEFAULT_LOG_ERROR,
        logWarn: (String, String, Throwable) -> Unit = DEFAULT_LOG_WARN,
    ) {
        val now = nowMs()
        val last = lastReportedAtMs.get()
        // compareAndSet lets only one concurrent caller in a window log ERROR. The others log
        // WARN.
        if (now - last >= WINDOW_MS && lastReportedAtMs.compareAndSet(last, now)) {
            logError(tag, message, throwable)
        } else {
            logWarn(tag, message, throwable)
        }
    }

    /** Test-only: resets the throttle window. */
    internal fun resetForTest() {
        lastReportedAtMs.set(Long.MIN_VALUE / 2)
    }

    private const val WINDOW_MS: Long = 24L * 60 * 60 * 1000
}
