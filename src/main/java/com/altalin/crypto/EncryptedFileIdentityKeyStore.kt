package com.altalin.crypto

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import javax.inject.Inject

/**
 * [IdentityKeyStore] backed by `EncryptedFile` (AES-256-GCM HKDF 4 KB blocks) whose master key
 * lives in the Android Keystore via [MasterKey]. The private identity key never touches
 * the cleartext filesystem. The 64-byte blob is `publicKey || privateKey` (each 32 bytes) and is
 * the only thing that needs wrapping at rest — callers never see ciphertext.
 *
 * If the Keystore-backed master key is ever invalidated, `EncryptedFile` throws on read.
 * That propagates as an error: no silent regeneration here.
 */
class EncryptedFileIdentityKeyStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : IdentityKeyStore {

    /**
     * Resolved under the app-private filesDir on each access; the File is not cached.
     */
    private val file: File
        get() = File(context.filesDir, FILE_NAME)

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun encryptedFile(): EncryptedFile {
        // Rebuilt on every load and save. Reads and writes must use this same key scheme and file
        // scheme.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedFile.Builder(
            context,
            file,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()
    }

    override fun load(): ByteArray? {
        // Only a missing file means "no key yet". An existing file that cannot be decrypted throws
        // instead of returning null.
        if (!file.exists()) return null
        return encryptedFile().openFileInput().use { it.readBytes() }
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    override fun save(blob: ByteArray) {
        // EncryptedFile refuses to overwrite an existing file; delete first then write fresh.
        if (file.exists()) file.delete()
        // Delete-then-write is not atomic. If this write fails, no key file remains, so the next
        // load returns null and a new identity is generated.
        encryptedFile().openFileOutput().use { it.write(blob) }
    }

    private companion object {
        /**
         * Changing this name leaves the stored key unreachable, and a new identity is generated.
         */
        const val FILE_NAME = "altalin_identity.key"
    }
}
