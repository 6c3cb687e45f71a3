/*
 * Serializes a group roster payload to bytes and back with java.io data streams. encode caps both
 * lists before writing so its counts stay within decode's limits. decode checks the magic and each
 * count against MAX_ENTRIES and MAX_DEPARTURES before building lists, then reads the strings in
 * the order encode wrote them. Every decode failure comes out as MediaTransferException: a wrong
 * magic, an out-of-range count, truncation or malformed string bytes.
 */
package com.altalin.data.transfer

import com.altalin.domain.transfer.GroupRosterDeparture
import com.altalin.domain.transfer.GroupRosterEntry
import com.altalin.domain.transfer.GroupRosterPayload
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

/**
 * Byte codec for a [GroupRosterPayload]. Format: 4-byte magic, 4-byte entry count, then per entry
 * a UTF string groupSyncKey and a UTF string memberFingerprint; then a 4-byte departure count and
 * the departures in the same shape.
 */
object GroupRosterCodec {
    private const val MAGIC = 0x50584752 // "PXGR"
    /**
     * Decode rejects counts above these limits, which bounds how many entries it reads for a count
     * taken from the input.
     */
    const val MAX_ENTRIES = 1000
    const val MAX_DEPARTURES = 200

    fun encode(payload: GroupRosterPayload): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { d ->
            d.writeInt(MAGIC)
            // Items past the caps are dropped, so the written counts never exceed what decode
            // accepts.
            val entries = payload.entries.take(MAX_ENTRIES)
            d.writeInt(entries.size)
            for (entry in entries) {
                // writeUTF writes a 2-byte length prefix and throws UTFDataFormatException when a
                // string encodes to more than 65535 bytes.
                d.writeUTF(entry.groupSyncKey)
                d.writeUTF(entry.memberFingerprint)
            }
            val departures = payload.departures.take(MAX_DEPARTURES)
            d.writeInt(departures.size)
            for (departure in departures) {
                d.writeUTF(departure.groupSyncKey)
                d.writeUTF(departure.memberFingerprint)
            }
        }
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray): GroupRosterPayload {
        try {
            DataInputStream(ByteArrayInputStream(bytes)).use { d ->
                if (d.readInt() != MAGIC) throw MediaTransferException("Bad group-roster magic")
                // For example, a count field reading 1001, or a negative value from a set high
                // bit, is rejected before any entry is read.
                val entryCount = d.readInt()
                if (entryCount < 0 || entryCount > MAX_ENTRIES) {
                    throw MediaTransferException("Group roster too large: $entryCount")
                }
                // Named arguments are evaluated in source order, so each entry reads its key and
                // then its fingerprint, matching encode.
                val entries = List(entryCount) {
                    GroupRosterEntry(groupSyncKey = d.readUTF(), memberFingerprint = d.readUTF())
                }
                val departureCount = d.readInt()
                if (departureCount < 0 || departureCount > MAX_DEPARTURES) {
                    throw MediaTransferException("Group roster departures too large: $departureCount")
                }
                val departures = List(departureCount) {
                    GroupRosterDeparture(groupSyncKey = d.readUTF(), memberFingerprint = d.readUTF())
                }
                return GroupRosterPayload(entries, departures)
            }
        } catch (e: MediaTransferException) {
            // Rethrown unchanged so its message is not replaced by the generic handler below.
            throw e
        } catch (e: EOFException) {
            // Reached when the input ends early, such as a count larger than the entries actually
            // present.
            throw MediaTransferException("Truncated group roster")
        } catch (e: Exception) {
            // Other failures, such as UTFDataFormatException for malformed string bytes, keep
            // their own message when they have one.
            throw MediaTransferException(e.message ?: "Malformed group roster")
        }
    }
}
