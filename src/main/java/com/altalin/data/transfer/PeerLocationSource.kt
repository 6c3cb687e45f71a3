/*
 * Names which tier of PeerLocationResolver produced a peer's endpoint.
 */
package com.altalin.data.transfer

/**
 * The resolver pairs NONE with a null endpoint.
 */
enum class PeerLocationSource { CACHE, DISCOVERY, NONE }
