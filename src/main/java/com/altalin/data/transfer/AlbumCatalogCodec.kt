package com.altalin.data.transfer

import com.altalin.domain.transfer.AlbumCatalogEntry
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

/**
 * Byte codec for an [AlbumCatalogEntry] list. Format: 4-byte magic,
 * 4-byte count, then per entry a UTF string syncKey, UTF string name,
 * signed-64 updatedAtEpochMillis.
 */
object AlbumCatalogCodec {
    private const val MAGIC = 0x50584143 // "PXAC"
    const val MAX_ENTRIES = 200

    fun encode(entries: List<AlbumCatalogEntry>): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { d ->
            d.writeInt(MAGIC)
            // Entries past MAX_ENTRIES are dropped, so the written count never exceeds what decode
            // accepts. For example, 250 entries encode as 200.
            val capped = entries.take(MAX_ENTRIES)
            d.writeInt(capped.size)
            for (entry in capped) {
                // writeUTF throws UTFDataFormatException when a string's modified UTF-8 form
                // exceeds 65535 bytes.
                d.writeUTF(entry.syncKey)
                d.writeUTF(entry.name)
                d.writeLong(entry.updatedAtEpochMillis)
            }
        }
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray): List<AlbumCatalogEntry> {
        try {
            DataInputStream(ByteArrayInputStream(bytes)).use { d ->
                if (d.readInt() != MAGIC) throw MediaTransferException("Bad album-catalog magic")
                val count = d.readInt()
                // A negative or oversized count is rejected before List(count) reads any entries.
                if (count < 0 || count > MAX_ENTRIES) {
                    throw MediaTransferException("Album catalog too large: $count")
                }
                return List(count) {
                    AlbumCatalogEntry(
                        syncKey = d.readUTF(),
                        name = d.readUTF(),
                        updatedAtEpochMillis = d.readLong()
                    )
                }
            }
        } catch (e: MediaTransferException) {
            // Rethrown unchanged so the generic handler below cannot rewrap it and replace its
            // message.
            throw e
        } catch (e: EOFException) {
            // A payload cut short mid-entry — surface as a transfer
            // failure rather than a raw stream error.
            throw MediaTransferException("Truncated album catalog")
        } catch (e: Exception) {
            throw MediaTransferException(e.message ?: "Malformed album catalog")
        }
    }
}
