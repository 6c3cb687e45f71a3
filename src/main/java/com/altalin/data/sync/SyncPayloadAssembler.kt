/*
 * Turns a pending sync transfer into the payload that sync sends.
 */
package com.altalin.data.sync

import com.altalin.data.local.relation.PendingSyncTransfer

interface SyncPayloadAssembler {
    suspend fun prepare(transfer: PendingSyncTransfer): SyncPayload
}
