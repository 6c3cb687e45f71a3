package com.altalin.data.transfer

/**
 * A media-transfer protocol failure: a frame that cannot be sealed, opened, framed or decoded.
 */
class MediaTransferException(message: String) : Exception(message)
