package com.altalin.analytics

/** Pairing methods tracked by [Analytics.logPairingStarted]/[Analytics.logPairingCompleted]. */
enum class PairingMethod(val paramValue: String) {
    /**
     * paramValue is logged as the "method" param on both pairing start and completion.
     */
    QR_SHOW("qr_show"),
    QR_SCAN("qr_scan"),
    INVITE_LINK("invite_link"),
}
