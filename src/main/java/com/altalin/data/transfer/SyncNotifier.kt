/*
 * Single-method callback that takes a nullable album id and the sending peer's id.
 */
package com.altalin.data.transfer

fun interface SyncNotifier {
	fun onNewMediaReceived(albumId: Long?, senderPeerId: Long)
}
