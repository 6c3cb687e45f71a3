/*
 * Names the states a transfer can be in, from PENDING to ACKED or FAILED.
 */
package com.altalin.data.local.entity

enum class TransferState {
    PENDING,
    IN_PROGRESS,
    SENT,
    ACKED,
    FAILED,
}
