package com.altalin.ui.family

/**
 * Pairing actions available on the Family screen.
 */
internal enum class PairAction {
    /**
     * Module-internal, so the Family screen can use these values.
     */
    SHOW,
    SCAN,
    JOIN_INVITE,
    CREATE_INVITE,
}
