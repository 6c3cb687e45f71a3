package com.altalin.ui.media

import com.altalin.data.local.entity.MediaItem

/**
 * Maps the device photos onto the picker's [MediaUiModel] shape, skipping videos and, when a
 * filter is given, items whose MediaStore id is not in it.
 */
internal class DevicePhotosMapper {
    /**
     * A null filter keeps every photo, but an empty set keeps none.
     */
    fun mapDevicePhotos(items: List<MediaItem>, filterIds: Set<Long>?): List<MediaUiModel> =
        items
            .filter { !it.mimeType.startsWith("video/") } // skip videos
            .filter { filterIds == null || it.mediaStoreId in filterIds }
            .map { it.toMediaUiModel() }
}
