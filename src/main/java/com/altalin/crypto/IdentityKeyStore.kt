package com.altalin.crypto

import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Persistence boundary for the device identity keypair.
 *
 * Implementations decide how/where the private key is stored. [load] returns `null` when no key
 * has been generated yet; [save] persists the opaque key blob (public||private 64 bytes).
 */
interface IdentityKeyStore {
    /** @return the stored key blob (public||private), or `null` if no key has been generated yet. */
    fun load(): ByteArray?

    /** Persist the key blob (publicKey || privateKey) so it survives process restarts. */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun save(blob: ByteArray)
}
