package com.altalin.ui.common

/**
 * Messages affichés dans les Snackbars de l'écran.
 * Les versions en clair vivent dans strings.xml (R.string).
 */
sealed interface SnackbarMessage {
    /**
     * This interface is sealed, so an exhaustive when over it must gain a branch for every case
     * added. Data classes compare by value: two PhotosRemovedFromAlbum(3) are equal.
     */
    data object DeviceAlbumEmpty : SnackbarMessage

    /**
     * Asked and reached are kept separate, so 3 asked and 2 reached stays distinguishable from 2
     * of 2.
     */
    data class AlbumRefreshResult(val peersAsked: Int, val peersReached: Int) : SnackbarMessage

    /**
     * stillMissingCount defaults to 0, so a caller that omits it reports no missing photos.
     */
    data class PhotosAddedToAlbum(
        val addedCount: Int,
        val alreadyInAlbum: Boolean,
        val unsupportedCount: Int,
        // Photos du téléphone jamais partagées sur l'album, faute
        // d'empreinte côté accueil (accueil trop ancien). Non
        // supportés : le canal n'est pas cassé, il a besoin d'une
        // mise à jour — d'où le conseil inclus (cf. R.plurals.msg_still_missing_count).
        val stillMissingCount: Int = 0,
    ) : SnackbarMessage

    data class SharedToAlbum(
        // Photos réellement ajoutées à l'album par ce partage (peut être
        // 0 si l'album contenait déjà des copies opaques — Niveau 2).
        val addedToAlbum: Int,
        // Photos que le partage concerne : les sélectionnées + celles
        // qui s'y étaient croisées, déjà sur l'album. Le recarrage du
        // majeur est sur ce total — il lui est indifférent qu'une
        // photo soit neuve ou déjà connue.
        val affectedMedia: Int,
        // Pairs joignables effectivement sollicités.
        val peersTargeted: Int,
        // Photos non supportées écartées de la sélection, même logique
        // que PhotosAddedToAlbum.
        val unsupportedCount: Int,
    ) : SnackbarMessage

    // Le pair médiateur n'a pas répondu dans le délai imparti, même
    // après un essai.
    data object Retrying : SnackbarMessage

    /**
     * Carries a count, unlike CouldntAddPhotos, which has none.
     */
    data class CouldntAddSomePhotos(val count: Int) : SnackbarMessage

    data object CouldntAddPhotos : SnackbarMessage

    // Une copie pleine définition a été demandée au pair qui la
    // détient ; elle arrive en arrière-plan.
    data object RequestingFullSizePhoto : SnackbarMessage

    /**
     * savedNow and pendingCount are separate counts taken when the download starts.
     */
    data class DownloadStarted(
        val albumName: String,
        val savedNow: Int,
        val pendingCount: Int,
    ) : SnackbarMessage

    data class DownloadFinished(
        val albumName: String,
        val totalSaved: Int,
        val totalFailed: Int,
    ) : SnackbarMessage

    data class DownloadTimedOut(val albumName: String) : SnackbarMessage

    data class PhotosRemovedFromAlbum(val count: Int) : SnackbarMessage

    data object AlbumNotRefreshableYet : SnackbarMessage

    data object AlbumHasNoPhotosYet : SnackbarMessage

    // Confirmation de l'épreuve « Enregistrer dans la galerie ».
    data object PhotoSaved : SnackbarMessage

    // Échec sans code : médiathèque injoignable (SecurityException)
    // ou autre I/O. Le cas « fichier absent » a son propre CTA dans
    // la carte et n'arrive jamais ici.
    data object PhotoSaveFailed : SnackbarMessage
}
