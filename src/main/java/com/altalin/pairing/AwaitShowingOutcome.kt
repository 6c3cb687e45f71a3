package com.altalin.pairing

import kotlinx.coroutines.CompletableDeferred

/**
 * Await the shower-side [PairingOutcome] completed on [result].
 */
internal suspend fun awaitShowingOutcome(
    result: CompletableDeferred<PairingOutcome>,
): PairingOutcome = result.await()
