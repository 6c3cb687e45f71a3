/*
 * Turns each SnackbarMessage case into the localized text shown in a snackbar, reading string and
 * plural resources from the supplied Context. The public resolve extension switches over every
 * case, and simple cases map to one string. Composite cases pick a resource from the counts they
 * carry, or build several fragments and join them. A private helper supplies the
 * unsupported-format fragment that two of those cases share.
 */
package com.altalin.ui.common

import android.content.Context
import com.altalin.R

/**
 * Used by PhotosAddedToAlbum and SharedToAlbum, so both phrase skipped files the same way; count
 * both chooses the plural form and fills the format argument.
 */
private fun Context.unsupportedFormatFragment(count: Int): String = resources.getQuantityString(
    R.plurals.msg_photos_unsupported_format,
    count,
    count,
)

fun SnackbarMessage.resolve(context: Context): String = when (this) {
    SnackbarMessage.Retrying -> context.getString(R.string.msg_retrying)
    SnackbarMessage.AlbumHasNoPhotosYet -> context.getString(R.string.msg_album_no_photos_yet)
    is SnackbarMessage.DownloadStarted -> if (savedNow == 0) {
        context.resources.getQuantityString(
            R.plurals.msg_download_started_zero_saved, pendingCount, pendingCount, albumName,
        )
    } else {
        context.resources.getQuantityString(
            R.plurals.msg_download_started_some_saved,
            pendingCount, savedNow, pendingCount, albumName,
        )
    }
    is SnackbarMessage.DownloadFinished -> when {
        // Branch order decides edge cases: with zero saved and zero failed, the first branch
        // matches, so the all-saved text shows a count of 0.
        totalFailed == 0 -> context.resources.getQuantityString(
            R.plurals.msg_download_finished_all_saved, totalSaved, totalSaved, albumName,
        )
        totalSaved == 0 -> context.resources.getQuantityString(
            R.plurals.msg_download_finished_all_failed, totalFailed, totalFailed, albumName,
        )
        else -> context.resources.getQuantityString(
            R.plurals.msg_download_finished_partial, totalSaved, totalSaved, albumName, totalFailed,
        )
    }
    is SnackbarMessage.DownloadTimedOut ->
        context.getString(R.string.msg_download_timeout, albumName)
    SnackbarMessage.AlbumNotRefreshableYet ->
        context.getString(R.string.msg_album_not_refreshable_yet)
    is SnackbarMessage.AlbumRefreshResult -> when {
        // peersAsked is checked before peersReached, so a family with nobody to ask gets the
        // no-family text rather than the unreachable one.
        peersAsked == 0 -> context.getString(R.string.msg_no_family_to_refresh)
        peersReached == 0 -> context.getString(R.string.msg_couldnt_reach_any_family_member)
        else -> context.resources.getQuantityString(
            R.plurals.msg_asked_family_to_resync, peersReached, peersReached,
        )
    }
    is SnackbarMessage.PhotosRemovedFromAlbum ->
        context.resources.getQuantityString(R.plurals.msg_photos_removed, count, count)
    SnackbarMessage.DeviceAlbumEmpty ->
        context.getString(R.string.msg_device_album_empty)
    SnackbarMessage.CouldntAddPhotos ->
        context.getString(R.string.msg_couldnt_add_photos)
    is SnackbarMessage.CouldntAddSomePhotos ->
        context.resources.getQuantityString(R.plurals.msg_couldnt_add_some_photos, count, count)
    is SnackbarMessage.PhotosAddedToAlbum -> {
        // A positive addedCount wins over alreadyInAlbum, so the already-in-album text only
        // appears when nothing was added; zero added and not already present gives no fragment.
        val addedPart = when {
            addedCount == 1 ->
                context.resources.getQuantityString(R.plurals.msg_added_photos_to_album, 1, 1)
            addedCount > 1 ->
                context.resources.getQuantityString(
                    R.plurals.msg_added_photos_to_album, addedCount, addedCount,
                )
            alreadyInAlbum ->
                context.getString(R.string.msg_photos_already_in_album)
            else -> null
        }
        // The skipped-files fragment is added only when at least one file was unsupported.
        val skippedPart = if (unsupportedCount > 0) {
            context.unsupportedFormatFragment(unsupportedCount)
        } else {
            null
        }
        (listOfNotNull(addedPart, skippedPart)
            .joinToString(". ") + ".").let { base ->
            if (stillMissingCount > 0) {
                // The fragments are joined with ". " and end with one ".". For example, 3 added
                // and 2 unsupported give "added. unsupported." and the still-missing count follows
                // after a space.
                base + " " + context.resources.getQuantityString(
                    R.plurals.msg_still_missing_count,
                    stillMissingCount,
                    stillMissingCount,
                )
            } else {
                base
            }
        }
    }
    SnackbarMessage.PhotoSaved ->
        context.getString(R.string.msg_photo_saved)
    SnackbarMessage.PhotoSaveFailed ->
        context.getString(R.string.msg_photo_save_failed)
    SnackbarMessage.RequestingFullSizePhoto ->
        context.getString(R.string.msg_requesting_full_size_photo)
    is SnackbarMessage.SharedToAlbum -> {
        // With no target peers, addedToAlbum selects the text. Otherwise a template combines an
        // affectedMedia label and a peersTargeted label.
        val base = if (peersTargeted == 0) {
            context.resources.getQuantityString(
                R.plurals.msg_shared_no_peers,
                addedToAlbum,
                addedToAlbum,
            )
        } else {
            val itemsLabel = context.resources.getQuantityString(
                R.plurals.msg_sharing_items_count,
                affectedMedia,
                affectedMedia,
            )
            val membersLabel = context.resources.getQuantityString(
                R.plurals.msg_sharing_members_count,
                peersTargeted,
                peersTargeted,
            )
            context.getString(R.string.msg_shared_to_peers_template, itemsLabel, membersLabel)
        }
        // This fragment gets its own trailing period after a space, because base carries no final
        // period here.
        if (unsupportedCount > 0) {
            base + " " + context.unsupportedFormatFragment(unsupportedCount) + "."
        } else {
            base
        }
    }
}
