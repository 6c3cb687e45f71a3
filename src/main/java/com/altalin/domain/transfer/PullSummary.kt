package com.altalin.domain.transfer

/** Result of a pull sweep: how many peers were asked, how many answered. */
data class PullSummary(val peersAsked: Int, val peersReached: Int)
