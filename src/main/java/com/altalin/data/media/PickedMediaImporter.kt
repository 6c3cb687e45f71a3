/*
 * Defines importing a picked URI string, with a nullable Long as the result.
 */
package com.altalin.data.media

interface PickedMediaImporter {
    suspend fun import(uriString: String): Long?
}
