package com.altalin.data.sync

import androidx.work.WorkInfo

/**
 * @param states
 *   Snapshot of the [androidx.work.WorkInfo.State] values of the
 *   one-shot chain. Empty is treated the same as "no blocking workers".
 * @return `true` when no state is RUNNING or BLOCKED, so the chain may
 *   be cancelled. `false` when at least one worker is in progress
 *   (RUNNING) or about to be (BLOCKED).
 */
fun shouldCancelStuckOneShotChain(
    states: List<WorkInfo.State>,
): Boolean = states.none { state ->
    state == WorkInfo.State.RUNNING || state == WorkInfo.State.BLOCKED
}
