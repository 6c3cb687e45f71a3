package com.altalin.service

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends until [running] has been true at least once and has then
 * turned false again.
 */
class PresenceTeardownWatcher(
    private val running: StateFlow<Boolean>,
) {
    suspend fun awaitTeardown() {
        // Waiting for true first keeps an initial false from counting as teardown.
        running.first { it }
        running.first { !it }
    }
}
