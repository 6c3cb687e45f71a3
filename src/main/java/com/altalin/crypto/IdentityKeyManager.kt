package com.altalin.crypto

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.interfaces.Box
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Lazy, singleton access to this device's identity keypair. On first access it generates a
 * Curve25519 keypair via libsodium (`cryptoBoxKeypair()`, i.e. `crypto_box_keypair`), persists it
 * through [IdentityKeyStore], and caches it in memory thereafter.
 */
@Singleton
class IdentityKeyManager @Inject constructor(
    private val sodium: LazySodium,
    private val store: IdentityKeyStore,
) {

    @Volatile
    private var cached: IdentityKeyPair? = null
    private val lock = Any()

    /** This device's identity public key (32 bytes). */
    fun publicKey(): ByteArray = keyPair().publicKey.copyOf()

    /** This device's identity private key (32 bytes). */
    fun privateKey(): ByteArray = keyPair().privateKey.copyOf()

    /** Fingerprint comparison string for the local public key (see [Fingerprint]). */
    fun fingerprint(): String = Fingerprint.of(keyPair().publicKey)

    private fun keyPair(): IdentityKeyPair {
        // Fast path: once initialized, the volatile field is read without taking the lock.
        cached?.let { return it }
        synchronized(lock) {
            // Re-checked under the lock so that concurrent first callers load or generate only one
            // keypair.
            cached?.let { return it }
            // Store exceptions propagate with cached still null, so the next call retries.
            val loaded = loadExisting() ?: generateAndPersist()
            cached = loaded
            return loaded
        }
    }

    private fun loadExisting(): IdentityKeyPair? {
        val blob = store.load() ?: return null
        // Expected layout: 32-byte public key followed by 32-byte private key.
        if (blob.size != 64) {
            // Stored blob is not the expected public||private layout -> regenerate by falling through.
            return null
        }
        // Example: a 64-byte blob splits into bytes 0..31 (public) and 32..63 (private).
        val publicBytes = blob.copyOfRange(0, 32)
        val secretBytes = blob.copyOfRange(32, blob.size)
        return IdentityKeyPair(publicKey = publicBytes, privateKey = secretBytes)
    }

    private fun generateAndPersist(): IdentityKeyPair {
        // Relies on the provided LazySodium implementing Box.Lazy.
        val box = sodium as Box.Lazy
        val kp = box.cryptoBoxKeypair()
        val publicBytes = kp.publicKey.asBytes
        val privateBytes = kp.secretKey.asBytes
        // Saved before anything is cached. If save throws, this keypair is discarded and never
        // returned.
        store.save(publicBytes + privateBytes)
        return IdentityKeyPair(publicKey = publicBytes, privateKey = privateBytes)
    }
}
