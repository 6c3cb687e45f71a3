package com.altalin.domain.transfer

/** What a transferred asset is: the original media file, or its thumbnail. */
enum class AssetKind {
    /** The original media file. */
    ORIGINAL,

    /** The thumbnail. */
    THUMBNAIL,
}
