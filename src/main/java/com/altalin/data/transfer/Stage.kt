/*
 * Declares a byte stage that grows by appends, reports its size and SHA-256 hex, reopens as input,
 * and discards.
 */
package com.altalin.data.transfer

import java.io.FileNotFoundException
import java.io.InputStream

interface Stage {
	val size: Long
	fun append(data: ByteArray, length: Int)
	fun sha256Hex(): String

	@Throws(FileNotFoundException::class)
	fun openInput(): InputStream

	fun discard()
}
