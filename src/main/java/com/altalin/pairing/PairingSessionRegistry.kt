package com.altalin.pairing

import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app-scoped slot for the handler that runs the SHOWER leg
 * (`runShowerHandshake`) over a relay-received transport while a pairing
 * session is active. At most one handler is registered at a time.
 */
@Singleton
class PairingSessionRegistry @Inject constructor() {
    /**
     * null means no session is active; handlers are compared by reference, not by behaviour.
     */
    private val slot = AtomicReference<(suspend (PairingTransport) -> PairingOutcome)?>(null)

    /** Register the shower-leg handler. Returns `false` if another is already live (a second
     *  concurrent QR session is refused rather than clobbering the first). */
    fun register(handler: suspend (PairingTransport) -> PairingOutcome): Boolean =
        slot.compareAndSet(null, handler)

    /** The live shower-leg handler, or `null` when no pairing session is active. */
    fun current(): (suspend (PairingTransport) -> PairingOutcome)? = slot.get()

    /** Clear the exact [handler] instance only (so finishing a session cannot clobber a newer one). */
    fun clear(handler: suspend (PairingTransport) -> PairingOutcome) {
        // Reference compare: a different instance, or an already-empty slot, leaves the slot
        // unchanged.
        slot.compareAndSet(handler, null)
    }
}
