package com.altalin.pairing

/** Categories of pairing failure. */
enum class PairingError {
    /**
     * Declaration order fixes ordinals, so reordering changes any stored ordinal.
     */
    NETWORK,

    AUTH,

    MALFORMED_CODE,

    VERSION,

    TIMEOUT,

    /** Anything else. */
    UNKNOWN,
}
