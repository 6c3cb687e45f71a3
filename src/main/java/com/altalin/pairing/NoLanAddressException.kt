package com.altalin.pairing

import java.io.IOException

/** Thrown when the device has no LAN address. */
class NoLanAddressException : IOException("No LAN address")
