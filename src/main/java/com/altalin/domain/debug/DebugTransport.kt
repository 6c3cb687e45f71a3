/*
 * Names the two transports a debug probe reports on: LAN and relay.
 */
package com.altalin.domain.debug

enum class DebugTransport { LAN, RELAY }
