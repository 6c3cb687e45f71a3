/*
 * Runs the shower-side handshake for one group and persists the outcome; the group id selects both
 * the group info and which known peers are offered for introduction.
 */
package com.altalin.pairing

/**
 * Run the shower-side handshake and persist the result.
 */
internal suspend fun PairingServiceImpl.runShowerHandshakeBody(
    preResolvedGroupId: Long?,
    transport: PairingTransport,
    selfDisplayName: String,
    issuedToken: ByteArray,
): PairingOutcome.Success {
    // A null pre-resolved id falls back to the default group resolver.
    val groupId = preResolvedGroupId
        ?: defaultGroupResolver.resolve()
    val group = groupRepository.getGroupInfo(groupId)

    val showerOutcome = handshake.runAsShower(
        transport,
        identity.publicKey(),
        identity.privateKey(),
        selfDisplayName,
        issuedToken,
        repository.knownPeersForIntroduction(groupId),
        repository.selfProfile(),
        group,
    )
    return persister.persist(showerOutcome)
}
