package com.altalin.pairing

import kotlinx.coroutines.Deferred

/**
 * Handle for a shown pairing QR code. Callers [await] the pairing outcome and [cancel] when the
 * screen goes away.
 */
class ShowerHandle(
    val qrText: String,
    val payload: PairingPayload,
    private val result: Deferred<PairingOutcome>,
    private val onCancel: () -> Unit,
) {
    suspend fun await(): PairingOutcome = result.await()
    /**
     * Delegates to the supplied callback; this handle never cancels the awaited result itself.
     */
    fun cancel() = onCancel()
}
