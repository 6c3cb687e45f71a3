/*
 * Carries a written item's MediaStore id, content URI and size.
 */
package com.altalin.data.transfer

data class WrittenMedia(
    val mediaStoreId: Long,
    val contentUri: String,
    val sizeBytes: Long,
)
