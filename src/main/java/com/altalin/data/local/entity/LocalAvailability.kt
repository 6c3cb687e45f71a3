/*
 * Lists the two storage states a media item can record, saved by name.
 */
package com.altalin.data.local.entity

enum class LocalAvailability {
    FULL_LOCAL,
    THUMBNAIL_ONLY
}
