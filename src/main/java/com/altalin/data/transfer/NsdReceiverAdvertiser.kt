/*
 * Publishes this device on the LAN as a DNS-SD service of the type NsdPeerLocator searches for.
 * The service carries the given port and the fingerprint in the "fp" TXT attribute. start
 * registers the service and keeps its listener, and stop unregisters the service through that
 * listener and then forgets it.
 */
package com.altalin.data.transfer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Annonce le receveur AltaLin sur le LAN via mDNS/NSD. Publie le service `_altalin._tcp` avec
 * l'empreinte en clé TXT `fp`, lue par [NsdPeerLocator].
 */
class NsdReceiverAdvertiser @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val nsdManager: NsdManager by lazy { context.getSystemService(NsdManager::class.java)!! }
    /**
     * Holds only the listener of the latest start call, and stop unregisters only that one.
     */
    private var registrationListener: NsdManager.RegistrationListener? = null

    fun start(port: Int, selfFingerprint: String) {
        val info = NsdServiceInfo().apply {
            serviceName = "AltaLin"
            serviceType = "_altalin._tcp"
            setPort(port)
            // The string is stored as the TXT value, and NsdPeerLocator decodes it as UTF-8.
            setAttribute("fp", selfFingerprint)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
        }
        registrationListener = listener
        nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stop() {
        // Any exception from unregisterService is discarded and the field is cleared anyway, so
        // stop can be called twice or before start.
        registrationListener?.let { runCatching { nsdManager.unregisterService(it) } }
        registrationListener = null
    }
}
