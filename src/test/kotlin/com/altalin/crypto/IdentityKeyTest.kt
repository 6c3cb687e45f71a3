/*
 * Checks that an identity key pair made by IdentityKeyManager over libsodium and kept in an
 * EncryptedFileIdentityKeyStore is read back unchanged by a second manager built over the same app
 * context. It also checks that SealedBoxOpener recovers a message only for the key pair it was
 * sealed to, and returns null otherwise. The managers share key state only through the store, so
 * the first one must write before the second one reads.
 */
package com.altalin.crypto

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.altalin.testing.AppTestRunner
import com.goterl.lazysodium.interfaces.Box
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class IdentityKeyTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val sodium = CryptoProvidesModule.provideLazySodium()

    /**
     * Each call builds a new manager; what ties two of them together is the store on the shared
     * application context.
     */
    private fun manager() = IdentityKeyManager(sodium, EncryptedFileIdentityKeyStore(context))

    @Test
    fun identityIsMadeOnceAndReadBackWithAStableFingerprint() {
        val first = manager()
        val publicKey = first.publicKey()
        // 32 bytes is the size of a libsodium crypto_box public key.
        assertEquals(32, publicKey.size)

        val again = manager()
        assertArrayEquals(publicKey, again.publicKey())
        assertArrayEquals(first.privateKey(), again.privateKey())
        assertEquals(first.fingerprint(), again.fingerprint())
        assertEquals(Fingerprint.of(publicKey), again.fingerprint())
        // The fingerprint depends on the public key alone, as the Fingerprint.of check above
        // shows, and always has this 43-character length.
        assertEquals(43, again.fingerprint().length)
    }

    @Test
    fun sealedBoxOpensOnlyForItsRecipient() {
        val ours = manager()
        val box = sodium as Box.Native
        val message = "hello".toByteArray()
        // A sealed box is the message plus 48 bytes (a 32-byte ephemeral public key and a 16-byte
        // MAC), so "hello" seals to 5 + 48 = 53 bytes.
        fun sealFor(publicKey: ByteArray) = ByteArray(message.size + 48).also {
            box.cryptoBoxSeal(it, message, message.size.toLong(), publicKey)
        }
        val opener = SealedBoxOpener(sodium)

        assertArrayEquals(message, opener.open(sealFor(ours.publicKey()), ours.publicKey(), ours.privateKey()))

        // A box sealed for a freshly made key pair, and a 47-byte input one byte short of the
        // smallest sealed box, both give null rather than throwing.
        val other = (sodium as Box.Lazy).cryptoBoxKeypair()
        assertNull(opener.open(sealFor(other.publicKey.asBytes), ours.publicKey(), ours.privateKey()))
        assertNull(opener.open(ByteArray(47), ours.publicKey(), ours.privateKey()))
    }
}
