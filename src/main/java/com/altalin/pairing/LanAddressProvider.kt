package com.altalin.pairing

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Device's current IPv4 LAN address, resolved from [NetworkInterface]
 * enumeration.
 */
@Singleton
open class LanAddressProvider @Inject constructor() {

    /**
     * First up, non-loopback, non-virtual [NetworkInterface] with a `site-local`
     * (RFC 1918 private) IPv4 address, or null if there is none (e.g. no
     * Wi-Fi/Ethernet up at all). Never returns a link-local (`169.254.x.x`)
     * or loopback address.
     */
    @Throws(SocketException::class)
    open fun currentIpv4(): String? =
        NetworkInterface.getNetworkInterfaces().toList()
            .asSequence()
            .filter { networkInterface ->
                runCatching {
                    // Interface queries can throw; such an interface is skipped instead of failing
                    // the whole lookup. The first match in enumeration order wins.
                    networkInterface.isUp && !networkInterface.isLoopback && !networkInterface.isVirtual
                }.getOrDefault(false)
            }
            .flatMap { it.inetAddresses.toList().asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress
}
