/*
 * Turns a TransferManifest into bytes and back with Java data streams, in one fixed field order
 * that encode and decode must keep in step. encode writes the magic int first, then every field;
 * nullable fields go through the private helpers as a boolean presence flag followed by the value
 * only when present. decode checks the magic, reads the same sequence, and treats the last two
 * group fields as optional so shorter input still parses. Any failure while decoding leaves as a
 * MediaTransferException.
 */
package com.altalin.data.transfer

import com.altalin.domain.transfer.AssetKind
import com.altalin.domain.transfer.TransferManifest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

/** Hand-rolled DataOutputStream/DataInputStream codec for [TransferManifest]. */
object TransferManifestCodec {
    /** "PXM2" — the manifest framing magic. */
    private const val MAGIC = 0x50584D32

    /**
     * writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes; encode does
     * not catch it, so callers get that exception rather than a MediaTransferException.
     */
    fun encode(manifest: TransferManifest): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { d ->
            d.writeInt(MAGIC)
            d.writeLong(manifest.transferId)
            d.writeNullableString(manifest.albumSyncKey)
            d.writeNullableString(manifest.albumName)
            d.writeUTF(manifest.displayName)
            d.writeUTF(manifest.mimeType)
            d.writeLong(manifest.sizeBytes)
            d.writeUTF(manifest.contentHash)
            d.writeInt(manifest.chunkSize)
            d.writeInt(manifest.chunkCount)
            d.writeNullableLong(manifest.dateTakenUtcMillis)
            d.writeNullableInt(manifest.width)
            d.writeNullableInt(manifest.height)
            d.writeNullableLong(manifest.durationMs)
            // The enum is stored by name, so decode's valueOf needs a constant with the same name;
            // an unknown name throws IllegalArgumentException, which decode turns into a
            // MediaTransferException carrying its message.
            d.writeUTF(manifest.assetKind.name)
            d.writeUTF(manifest.originalContentHash)
            d.writeNullableString(manifest.groupSyncKey)
            // The decoder tolerates the absence of these trailing
            // group fields.
            d.writeNullableString(manifest.groupName)
        }
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray): TransferManifest {
        return try {
            DataInputStream(ByteArrayInputStream(bytes)).use { d ->
                val magic = d.readInt()
                // A wrong first four bytes stop decoding before any field is read; this exception
                // passes through the rethrow branch unchanged.
                if (magic != MAGIC) throw MediaTransferException("Bad manifest magic")
                val transferId = d.readLong()
                val albumSyncKey = d.readNullableString()
                val albumName = d.readNullableString()
                val displayName = d.readUTF()
                val mimeType = d.readUTF()
                val sizeBytes = d.readLong()
                val contentHash = d.readUTF()
                val chunkSize = d.readInt()
                val chunkCount = d.readInt()
                val dateTakenUtcMillis = d.readNullableLong()
                val width = d.readNullableInt()
                val height = d.readNullableInt()
                val durationMs = d.readNullableLong()
                val assetKind = AssetKind.valueOf(d.readUTF())
                val originalContentHash = d.readUTF()
                // Trailing group fields are optional;
                // tolerate their absence.
                val (groupSyncKey, groupName) =
                    try {
                        // Only EOFException is tolerated here; if the group sync key is read but
                        // input ends before the group name, both values become null.
                        d.readNullableString() to d.readNullableString()
                    } catch (e: EOFException) {
                        null to null
                    }
                TransferManifest(
                    transferId = transferId,
                    albumSyncKey = albumSyncKey,
                    albumName = albumName,
                    displayName = displayName,
                    mimeType = mimeType,
                    sizeBytes = sizeBytes,
                    contentHash = contentHash,
                    chunkSize = chunkSize,
                    chunkCount = chunkCount,
                    dateTakenUtcMillis = dateTakenUtcMillis,
                    width = width,
                    height = height,
                    durationMs = durationMs,
                    assetKind = assetKind,
                    originalContentHash = originalContentHash,
                    groupSyncKey = groupSyncKey,
                    groupName = groupName,
                )
            }
        } catch (e: MediaTransferException) {
            // Rethrown as is so the generic Exception branch below does not replace its specific
            // message.
            throw e
        } catch (e: EOFException) {
            // Input that ends before any required field, including the magic, lands here.
            throw MediaTransferException("Truncated manifest")
        } catch (e: Exception) {
            // Covers other failures, such as an unknown enum name or malformed modified UTF-8.
            throw MediaTransferException(e.message ?: "Malformed manifest")
        }
    }

    /**
     * An absent value costs one zero byte; a present one is a true byte, writeUTF's two-byte
     * length and the encoded bytes, so "ab" takes 1 + 2 + 2 = 5 bytes.
     */
    private fun DataOutputStream.writeNullableString(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeUTF(value)
    }

    /**
     * Must mirror writeNullableString exactly; a false flag consumes no further bytes.
     */
    private fun DataInputStream.readNullableString(): String? = if (readBoolean()) readUTF() else null

    private fun DataOutputStream.writeNullableLong(value: Long?) {
        writeBoolean(value != null)
        if (value != null) writeLong(value)
    }

    private fun DataInputStream.readNullableLong(): Long? = if (readBoolean()) readLong() else null

    private fun DataOutputStream.writeNullableInt(value: Int?) {
        writeBoolean(value != null)
        if (value != null) writeInt(value)
    }

    private fun DataInputStream.readNullableInt(): Int? = if (readBoolean()) readInt() else null
}
