package com.altalin.pairing

import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.interfaces.Box
import com.altalin.crypto.Fingerprint
import com.altalin.domain.repository.KnownPeerInfo
import com.altalin.domain.repository.KnownPeerInfoCodec
import com.altalin.domain.repository.KnownPeerInfoCodecException
import com.altalin.domain.repository.PairingGroupInfo
import com.altalin.domain.repository.SelfProfile
import java.security.MessageDigest
import javax.inject.Inject

/**
 * Runs the post-QR pairing handshake over any [PairingTransport]. The two sides
 * are asymmetric: the scanner (initiator) speaks first, the shower (responder)
 * waits for a hello carrying the right token.
 *
 * No trust-on-first-use: a `verifyToken` check gates the handshake. The
 * `ByteArray` overload of [runAsShower] wires it to a `MessageDigest.isEqual`
 * constant-time byte compare against the issued token. The overload that takes
 * a `verifyToken` lambda lets callers supply their own check.
 *
 * Once the token is verified, each side hands over its [SelfProfile] and a list
 * of [KnownPeerInfo], so peers introduce peers.
 */
class PairingHandshake @Inject constructor(
    private val sodium: LazySodium,
) {
    /**
     * The cast throws ClassCastException if the injected LazySodium does not implement Box.Native.
     */
    private val box: Box.Native get() = sodium as Box.Native

    /**
     * Scanner (initiator) side: uses the shower's public key and token from the
     * scanned [payload], then exchanges peer lists with the shower.
     */
    suspend fun runAsScanner(
        transport: PairingTransport,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        selfDisplayName: String,
        payload: PairingPayload,
        knownPeers: List<KnownPeerInfo> = emptyList(),
        selfProfile: SelfProfile? = null,
    ): PairingResult {
        // Step 1: send scannerPublic ‖ nonce1 ‖ box(shower_public, scanner_priv, nonce1, TOKEN ‖ utf8(displayName)).
        // shower_public was learned from the scanned payload.publicKey — that IS the encryption key.
        val helloPlain = payload.token + selfDisplayName.toByteArray(Charsets.UTF_8)
        val nonce1 = randomNonce()
        val helloCipher = seal(helloPlain, nonce1, payload.publicKey, selfPrivateKey)
        // The public key travels in the clear because the shower needs it to open the box. Later
        // frames omit it because step 1 fixes the key pair.
        transport.send(selfPublicKey + nonce1 + helloCipher)

        // Step 2: receive nonce2 ‖ box(scanner_public, shower_priv, nonce2, CONFIRM ‖ utf8(otherName)).
        val replyFrame = transport.receive()
        // The minimum is 4 magic bytes, a 24-byte nonce and a 16-byte MAC, which is 44 bytes. That
        // leaves at least 4 plaintext bytes, so the magic slice below cannot run past the end.
        if (replyFrame.size < CONFIRM_MAGIC.size + 24 + 16) {
            throw PairingHandshakeException("Short reply frame")
        }
        val nonce2 = replyFrame.copyOfRange(0, 24)
        val replyCipher = replyFrame.copyOfRange(24, replyFrame.size)
        // The box opens only if it was sealed with the private key that matches the scanned public
        // key, so a successful open authenticates the shower.
        val confirmPlain = open(replyCipher, nonce2, payload.publicKey, selfPrivateKey)
        val magic = confirmPlain.copyOfRange(0, CONFIRM_MAGIC.size)
        if (!magic.contentEquals(CONFIRM_MAGIC)) {
            throw PairingHandshakeException("Bad confirmation")
        }
        val otherName = String(confirmPlain, CONFIRM_MAGIC.size, confirmPlain.size - CONFIRM_MAGIC.size, Charsets.UTF_8)

        // Step 3: send nonce3 ‖ box(shower_public, scanner_priv, nonce3, knownPeerList).
        val nonce3 = randomNonce()
        val listCipher = seal(
            KnownPeerInfoCodec.encode(knownPeers, selfProfile),
            nonce3, payload.publicKey, selfPrivateKey,
        )
        transport.send(nonce3 + listCipher)

        // Step 4: receive nonce4 ‖ box(scanner_public, shower_priv, nonce4, knownPeerList).
        val peersFrame = transport.receive()
        // Even an empty peer list carries the 24-byte nonce and the 16-byte MAC, so 40 bytes is
        // the floor.
        if (peersFrame.size < 24 + 16) throw PairingHandshakeException("Short peer-list frame")
        val nonce4 = peersFrame.copyOfRange(0, 24)
        val peersCipher = peersFrame.copyOfRange(24, peersFrame.size)
        val peersPlain = open(peersCipher, nonce4, payload.publicKey, selfPrivateKey)
        return PairingResult(
            peerPublicKey = payload.publicKey,
            peerDisplayName = otherName,
            peerFingerprint = Fingerprint.of(payload.publicKey),
            introducedPeers = decodePeerList(peersPlain),
            peerProfile = KnownPeerInfoCodec.decodeSelfProfile(peersPlain),
            pairingGroup = KnownPeerInfoCodec.decodePairingGroup(peersPlain),
        )
    }

    /**
     * Byte-token shower (responder) entry point. Verification is a constant-time
     * `MessageDigest.isEqual` byte compare against [issuedToken]. Delegates to the
     * `tokenLength`-shaped responder core with the byte comparison as the gate.
     */
    suspend fun runAsShower(
        transport: PairingTransport,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        selfDisplayName: String,
        issuedToken: ByteArray,
        knownPeers: List<KnownPeerInfo> = emptyList(),
        selfProfile: SelfProfile? = null,
        pairingGroup: PairingGroupInfo? = null,
    ): PairingResult = runAsShower(
        transport,
        selfPublicKey,
        selfPrivateKey,
        selfDisplayName,
        issuedToken.size,
        { presented -> MessageDigest.isEqual(presented, issuedToken) },
        { knownPeers },
        selfProfile,
        { pairingGroup },
    )

    /**
     * Token-agnostic shower (responder) core, parameterized on the expected
     * token length. [verifyToken] gates the handshake; [knownPeers] and
     * [pairingGroup] are suppliers resolved only after the token has been verified.
     */
    suspend fun runAsShower(
        transport: PairingTransport,
        selfPublicKey: ByteArray,
        selfPrivateKey: ByteArray,
        selfDisplayName: String,
        tokenLength: Int,
        verifyToken: suspend (presentedToken: ByteArray) -> Boolean,
        knownPeers: suspend () -> List<KnownPeerInfo> = { emptyList() },
        selfProfile: SelfProfile? = null,
        pairingGroup: suspend () -> PairingGroupInfo? = { null },
    ): PairingResult {
        // Step 1: receive scannerPublic ‖ nonce1 ‖ box(own_public, scanner_priv, nonce1, TOKEN ‖ utf8(name)).
        // box addressed_to = own_public; own_priv unseals.
        val helloFrame = transport.receive()
        // The minimum is a 32-byte key, a 24-byte nonce, the token and a 16-byte MAC; with
        // TOKEN_BYTES of 16 that is 88 bytes.
        if (helloFrame.size < 32 + 24 + tokenLength + 16) {
            throw PairingHandshakeException("Short hello frame")
        }
        val scannerPublic = helloFrame.copyOfRange(0, 32)
        val nonce1 = helloFrame.copyOfRange(32, 56)
        val helloCipher = helloFrame.copyOfRange(56, helloFrame.size)
        val helloPlain = open(helloCipher, nonce1, scannerPublic, selfPrivateKey)
        if (helloPlain.size < tokenLength) throw PairingHandshakeException("Short hello plaintext")
        val presentedToken = helloPlain.copyOfRange(0, tokenLength)
        // The token is checked only after the box opens under scannerPublic, and a mismatch throws
        // before anything is sent, so an unverified scanner never receives this side's name or
        // peer lists.
        if (!verifyToken(presentedToken)) {
            throw PairingHandshakeException("Token mismatch")
        }
        // The rest of the plaintext after the token is the name. Java replaces malformed UTF-8
        // with U+FFFD instead of throwing.
        val otherName = String(helloPlain, tokenLength, helloPlain.size - tokenLength, Charsets.UTF_8)

        // Step 2: send nonce2 ‖ box(scanner_public, own_priv, nonce2, CONFIRM ‖ utf8(name)).
        val confirmPlain = CONFIRM_MAGIC + selfDisplayName.toByteArray(Charsets.UTF_8)
        val nonce2 = randomNonce()
        val confirmCipher = seal(confirmPlain, nonce2, scannerPublic, selfPrivateKey)
        transport.send(nonce2 + confirmCipher)

        // Step 3: receive nonce3 ‖ box(own_public, scanner_priv, nonce3, knownPeerList).
        val peersFrame = transport.receive()
        if (peersFrame.size < 24 + 16) throw PairingHandshakeException("Short peer-list frame")
        val nonce3 = peersFrame.copyOfRange(0, 24)
        val peersCipher = peersFrame.copyOfRange(24, peersFrame.size)
        val peersPlain = open(peersCipher, nonce3, scannerPublic, selfPrivateKey)
        // Decoding happens before this side sends its own list, so a malformed list from the
        // scanner aborts the handshake before anything is disclosed.
        val introduced = decodePeerList(peersPlain)

        // Step 4: send nonce4 ‖ box(scanner_public, own_priv, nonce4, this shower's knownPeerList).
        // The gossiped peers and group membership are resolved only now, after
        // the scanner's token has been verified above.
        val introducedToScanner = knownPeers()
        val showerPairingGroup = pairingGroup()
        val listPlain = KnownPeerInfoCodec.encode(introducedToScanner, selfProfile, showerPairingGroup)
        val nonce4 = randomNonce()
        val listCipher = seal(listPlain, nonce4, scannerPublic, selfPrivateKey)
        transport.send(nonce4 + listCipher)
        return PairingResult(
            peerPublicKey = scannerPublic,
            peerDisplayName = otherName,
            peerFingerprint = Fingerprint.of(scannerPublic),
            introducedPeers = introduced,
            peerProfile = KnownPeerInfoCodec.decodeSelfProfile(peersPlain),
            pairingGroup = showerPairingGroup,
        )
    }

    /**
     * Codec errors are rewrapped so callers see a PairingHandshakeException for a bad list.
     */
    private fun decodePeerList(bytes: ByteArray): List<KnownPeerInfo> = try {
        KnownPeerInfoCodec.decode(bytes)
    } catch (e: KnownPeerInfoCodecException) {
        throw PairingHandshakeException(e.message ?: "Malformed peer-list frame")
    }

    /**
     * Each message gets a fresh random 24-byte nonce, so nonces do not repeat under the same key
     * pair.
     */
    private fun randomNonce(): ByteArray = sodium.randomBytesBuf(24)

    private fun seal(message: ByteArray, nonce: ByteArray, recipientPublic: ByteArray, senderPrivate: ByteArray): ByteArray {
        // The ciphertext is the message plus a 16-byte MAC; for example, 4 magic bytes and a
        // 5-byte name give 25 bytes.
        val out = ByteArray(message.size + 16) // crypto_box_MACBYTES
        val ok = box.cryptoBoxEasy(out, message, message.size.toLong(), nonce, recipientPublic, senderPrivate)
        if (!ok) throw PairingHandshakeException("Encryption failed")
        return out
    }

    private fun open(cipher: ByteArray, nonce: ByteArray, senderPublic: ByteArray, recipientPrivate: ByteArray): ByteArray {
        // A cipher shorter than the MAC would make the output size negative, so it is rejected
        // here as a handshake error instead.
        if (cipher.size < 16) throw PairingHandshakeException("Cipher too short")
        val out = ByteArray(cipher.size - 16)
        val ok = box.cryptoBoxOpenEasy(out, cipher, cipher.size.toLong(), nonce, senderPublic, recipientPrivate)
        if (!ok) throw PairingHandshakeException("Authentication failed")
        return out
    }

    companion object {
        /** Token length, in bytes. */
        const val TOKEN_BYTES = 16

        // "PXT" + protocol byte 0x01.
        private val CONFIRM_MAGIC = byteArrayOf(0x50, 0x58, 0x54, 0x01)
    }
}
