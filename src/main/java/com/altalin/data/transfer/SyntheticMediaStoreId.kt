package com.altalin.data.transfer

/**
 * Synthetic MediaStore-style id for a transferred item.
 *
 * Incoming items have no local MediaStore row, so the id is derived as a stable function of
 * the content hash: re-registering the same content maps to the same id. The sign bit is
 * always set, so the result is negative and can never collide with a real (positive)
 * MediaStore id.
 *
 * The hash is a 64-bit polynomial (multiplier 31) over the characters of [hash].
 */
object SyntheticMediaStoreId {
    fun fromContentHash(hash: String): Long {
        var h = 1125899906842597L
        for (c in hash) {
            // Long arithmetic wraps on overflow rather than failing, so any length of hash yields
            // a value.
            h = (h * 31) + c.code
        }
        // Forcing bit 63 makes hashes differing only in that bit share an id.
        return h or Long.MIN_VALUE
    }
}
