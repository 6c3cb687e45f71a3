package com.altalin.ui.family

/**
 * Pairing actions available on the Family screen.
 */
private enum class PairAction {
    /**
     * File-private, so these values can only be used within this file.
     */
    SHOW,
    SCAN,
    JOIN_INVITE,
    CREATE_INVITE,
}
