package com.altalin.data.transfer

/**
 * Traite une demande d'original émise par un pair.
 */
interface OriginalRequestHandler {
    /**
     * @param originalContentHash empreinte du contenu original.
     * @param requesterPeerId     identifiant du pair demandeur.
     */
    suspend fun onOriginalRequest(originalContentHash: String, requesterPeerId: Long)
}
