/*
 * Holds a process-wide Wi-Fi availability flag in an AtomicBoolean for cross-thread reads and
 * writes.
 */
package com.altalin.service

import java.util.concurrent.atomic.AtomicBoolean

object WifiConnectivityState {
    private val available = AtomicBoolean(false)

    var isAvailable: Boolean
        get() = available.get()
        set(value) = available.set(value)
}
