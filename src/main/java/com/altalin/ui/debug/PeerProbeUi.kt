/*
 * Probe state of one peer: running, done with transport results, or not probeable.
 */
package com.altalin.ui.debug

import com.altalin.domain.debug.TransportProbe

sealed interface PeerProbeUi {
    data object Running : PeerProbeUi

    data class Done(val probes: List<TransportProbe>) : PeerProbeUi {
        /**
         * False when the probe list is empty.
         */
        val reachable: Boolean get() = probes.any { it.reachable }
    }

    /** The peer can't be probed. */
    data object NotProbeable : PeerProbeUi
}
