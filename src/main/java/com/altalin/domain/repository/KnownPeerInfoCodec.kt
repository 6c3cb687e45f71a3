/*
 * Serializes a list of known peers into a compact byte payload, optionally followed by a
 * self-profile block and a pairing-group block, and reads each part back. Counts and name lengths
 * take two big-endian bytes, while avatar and sync-key lengths take one byte. decode reads only
 * the peer section and throws on malformed input. decodeSelfProfile and decodePairingGroup first
 * skip that section with entriesEnd, then find each block by its two-byte marker and return null
 * instead of throwing. The group block is sought after any profile block, matching the order in
 * which encode writes them.
 */
package com.altalin.domain.repository

import java.io.ByteArrayOutputStream

object KnownPeerInfoCodec {
    const val MAX_PEERS = 500
    private const val PUBLIC_KEY_BYTES = 32
    private const val MAX_PROFILE_NAME_BYTES = 512
    private const val MAX_GROUP_NAME_BYTES = 512

    private val PROFILE_MAGIC = byteArrayOf(0x50, 0x31) // "P1" — self-profile block
    private val GROUP_MAGIC = byteArrayOf(0x47, 0x31) // "G1" — pairing-group block

    /**
     * Builds the payload: the known-peer list, then an optional self-profile block ([selfProfile]) and an
     * optional pairing-group block ([pairingGroup]). The trailing blocks are read back by
     * [decodeSelfProfile] and [decodePairingGroup].
     */
    fun encode(
        peers: List<KnownPeerInfo>,
        selfProfile: SelfProfile? = null,
        pairingGroup: PairingGroupInfo? = null,
    ): ByteArray {
        val output = ByteArrayOutputStream()
        // The count is capped at MAX_PEERS so the payload passes decode's limit check; with 600
        // peers, only the first 500 are written.
        val count = peers.size.coerceAtMost(MAX_PEERS)
        output.write(count ushr 8 and 0xff)
        output.write(count and 0xff)
        peers.take(count).forEach { peer ->
            val nameBytes = peer.displayName.toByteArray(Charsets.UTF_8)
            // The key is written raw with no length prefix, and the decoders always read exactly
            // PUBLIC_KEY_BYTES (32) bytes for it.
            output.write(peer.publicKey)
            // A name of 300 bytes gives the length bytes 0x01 then 0x2C.
            output.write(nameBytes.size ushr 8 and 0xff)
            output.write(nameBytes.size and 0xff)
            output.write(nameBytes)
        }
        if (selfProfile != null) {
            // The name is cut to MAX_PROFILE_NAME_BYTES, the same limit readProfileBlock enforces;
            // the cut counts bytes, not characters.
            val nameBytes = selfProfile.displayName.toByteArray(Charsets.UTF_8).take(MAX_PROFILE_NAME_BYTES).toByteArray()
            // A null avatar is written as zero length, and readProfileBlock turns an empty avatar
            // back into null.
            val avatarBytes = (selfProfile.avatarId ?: "").toByteArray(Charsets.UTF_8)
            output.write(PROFILE_MAGIC)
            output.write(nameBytes.size ushr 8 and 0xff)
            output.write(nameBytes.size and 0xff)
            output.write(nameBytes)
            // The avatar length fits in one byte, so at most 255 avatar bytes are written and the
            // length matches what follows.
            output.write(avatarBytes.size.coerceAtMost(0xff))
            output.write(avatarBytes, 0, avatarBytes.size.coerceAtMost(0xff))
        }
        if (pairingGroup != null) {
            val syncKeyBytes = pairingGroup.syncKey.toByteArray(Charsets.UTF_8)
            val nameBytes = pairingGroup.name.toByteArray(Charsets.UTF_8).take(MAX_GROUP_NAME_BYTES).toByteArray()
            output.write(GROUP_MAGIC)
            // The sync key uses a one-byte length, so it is capped at 255 bytes just like the
            // avatar.
            output.write(syncKeyBytes.size.coerceAtMost(0xff))
            output.write(syncKeyBytes, 0, syncKeyBytes.size.coerceAtMost(0xff))
            output.write(nameBytes.size ushr 8 and 0xff)
            output.write(nameBytes.size and 0xff)
            output.write(nameBytes)
        }
        return output.toByteArray()
    }

    fun decode(bytes: ByteArray): List<KnownPeerInfo> {
        if (bytes.size < 2) throw KnownPeerInfoCodecException("Short peer-list payload")
        // The two bytes are read big-endian, so 0x01 then 0xF4 gives 500.
        val count = bytes[0].toInt() and 0xff shl 8 or (bytes[1].toInt() and 0xff)
        // The count is checked before the list is allocated with it as capacity.
        if (count > MAX_PEERS) throw KnownPeerInfoCodecException("Peer list too large: $count")
        var offset = 2
        val out = ArrayList<KnownPeerInfo>(count)
        repeat(count) {
            // Each entry needs its 32 key bytes and the two name-length bytes before anything is
            // read.
            if (offset + PUBLIC_KEY_BYTES + 2 > bytes.size) {
                throw KnownPeerInfoCodecException("Truncated peer-list entry")
            }
            val publicKey = bytes.copyOfRange(offset, offset + PUBLIC_KEY_BYTES)
            offset += PUBLIC_KEY_BYTES
            val nameLen = bytes[offset].toInt() and 0xff shl 8 or (bytes[offset + 1].toInt() and 0xff)
            offset += 2
            if (offset + nameLen > bytes.size) throw KnownPeerInfoCodecException("Truncated peer-list name")
            val name = String(bytes, offset, nameLen, Charsets.UTF_8)
            offset += nameLen
            out += KnownPeerInfo(publicKey, name)
        }
        return out
    }

    /** Reads the optional self-profile block following the known-peer list; null when absent or malformed. */
    fun decodeSelfProfile(bytes: ByteArray): SelfProfile? {
        // entriesEnd throws on a malformed peer section, and runCatching turns that into a null
        // result.
        val offset = runCatching { entriesEnd(bytes) }.getOrNull() ?: return null
        return readProfileBlock(bytes, offset)?.profile
    }

    /** Reads the optional pairing-group block (after an optional profile block); null when absent or malformed. */
    fun decodePairingGroup(bytes: ByteArray): PairingGroupInfo? {
        val entriesEnd = runCatching { entriesEnd(bytes) }.getOrNull() ?: return null
        // Without a profile block, the group block is looked for directly after the peer entries.
        val afterProfile = readProfileBlock(bytes, entriesEnd)?.endOffset ?: entriesEnd
        return readGroupBlock(bytes, afterProfile)
    }

    /** Returns the offset just past the peer-entries section; throws [KnownPeerInfoCodecException] if the payload is malformed. */
    private fun entriesEnd(bytes: ByteArray): Int {
        // These checks mirror decode but only advance the offset, so both functions accept the
        // same peer sections.
        if (bytes.size < 2) throw KnownPeerInfoCodecException("Short peer-list payload")
        val count = bytes[0].toInt() and 0xff shl 8 or (bytes[1].toInt() and 0xff)
        if (count > MAX_PEERS) throw KnownPeerInfoCodecException("Peer list too large: $count")
        var offset = 2
        repeat(count) {
            if (offset + PUBLIC_KEY_BYTES + 2 > bytes.size) throw KnownPeerInfoCodecException("Truncated peer-list entry")
            offset += PUBLIC_KEY_BYTES
            val nameLen = bytes[offset].toInt() and 0xff shl 8 or (bytes[offset + 1].toInt() and 0xff)
            offset += 2 + nameLen
            if (offset > bytes.size) throw KnownPeerInfoCodecException("Truncated peer-list name")
        }
        return offset
    }

    /**
     * The end offset lets decodePairingGroup continue after the profile block.
     */
    private class ProfileBlockResult(val profile: SelfProfile, val endOffset: Int)

    private fun readProfileBlock(bytes: ByteArray, start: Int): ProfileBlockResult? {
        if (start + PROFILE_MAGIC.size + 2 > bytes.size) return null
        if (!bytes.copyOfRange(start, start + PROFILE_MAGIC.size).contentEquals(PROFILE_MAGIC)) return null
        var offset = start + PROFILE_MAGIC.size
        val nameLen = bytes[offset].toInt() and 0xff shl 8 or (bytes[offset + 1].toInt() and 0xff)
        offset += 2
        /**
         * The strict comparison demands at least one byte after the name, which is the
         * avatar-length byte read next.
         */
        if (nameLen > MAX_PROFILE_NAME_BYTES || offset + nameLen >= bytes.size) return null
        val displayName = String(bytes, offset, nameLen, Charsets.UTF_8)
        offset += nameLen
        val avatarLen = bytes[offset].toInt() and 0xff
        offset += 1
        if (offset + avatarLen > bytes.size) return null
        val avatarId = String(bytes, offset, avatarLen, Charsets.UTF_8).ifEmpty { null }
        offset += avatarLen
        return ProfileBlockResult(SelfProfile(displayName, avatarId), offset)
    }

    private fun readGroupBlock(bytes: ByteArray, start: Int): PairingGroupInfo? {
        if (start + GROUP_MAGIC.size + 1 > bytes.size) return null
        if (!bytes.copyOfRange(start, start + GROUP_MAGIC.size).contentEquals(GROUP_MAGIC)) return null
        var offset = start + GROUP_MAGIC.size
        val syncKeyLen = bytes[offset].toInt() and 0xff
        offset += 1
        // The extra 2 makes sure the name-length bytes exist before they are read.
        if (offset + syncKeyLen + 2 > bytes.size) return null
        val syncKey = String(bytes, offset, syncKeyLen, Charsets.UTF_8)
        offset += syncKeyLen
        val nameLen = bytes[offset].toInt() and 0xff shl 8 or (bytes[offset + 1].toInt() and 0xff)
        offset += 2
        if (nameLen > MAX_GROUP_NAME_BYTES || offset + nameLen > bytes.size) return null
        val name = String(bytes, offset, nameLen, Charsets.UTF_8)
        // Bytes after the group name are ignored.
        return PairingGroupInfo(syncKey = syncKey, name = name)
    }
}
