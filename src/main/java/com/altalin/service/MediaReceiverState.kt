/*
 * Publishes the current listening port as a process-wide StateFlow, null while stopped;
 * onListening sets it and onStopped clears it.
 */
package com.altalin.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MediaReceiverState {
    private val _listeningPort = MutableStateFlow<Int?>(null)
    val listeningPort: StateFlow<Int?> = _listeningPort.asStateFlow()

    internal fun onListening(port: Int) {
        _listeningPort.value = port
    }

    internal fun onStopped() {
        _listeningPort.value = null
    }
}
