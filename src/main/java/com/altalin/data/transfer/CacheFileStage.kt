package com.altalin.data.transfer

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * Stage that spills chunks to an app-cache temp file, hashing
 * as it goes. The caller supplies the temp [file]; discard()
 * closes the stream and deletes it.
 */
internal class CacheFileStage(
    private val file: File
) : Stage {

    /**
     * Opened at construction, so the temp file stays open until discard() closes it.
     */
    private val output = FileOutputStream(file)
    private val digest = MessageDigest.getInstance("SHA-256")
    private var written: Long = 0

    override val size: Long get() = written

    override fun append(data: ByteArray, length: Int) {
        output.write(data, 0, length)
        digest.update(data, 0, length)
        written += length
    }

    override fun sha256Hex(): String {
        output.flush()
        // digest() resets the hasher, so call this once, after the last append.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    override fun openInput(): InputStream {
        // Flush first so the reader sees every appended byte.
        output.flush()
        return file.inputStream()
    }

    override fun discard() {
        runCatching { output.close() }
        file.delete()
    }
}
