package com.altalin.data.relay

/**
 * Paramètres de backoff : délai initial, délai maximal et multiplicateur.
 * Défauts 1 s → 30 s, multiplicateur 2.
 */
data class BackoffPolicy(
    val baseDelayMs: Long = 1_000L,
    val maxDelayMs: Long = 30_000L,
    val multiplier: Long = 2L,
)
