/*
 * Drives the device-pairing screen through three paths: showing this device's QR code, scanning a
 * code, and joining by an invite link. Each path sets a PairingUiState, logs a start event, then
 * launches a coroutine in viewModelScope that calls PairingService. The coroutine maps the
 * returned PairingOutcome to a success or failure state and logs completion. The shower handle,
 * active job and start flag are shared so that reset and onCleared can cancel a pending wait.
 */
package com.altalin.ui.family

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.altalin.analytics.Analytics
import com.altalin.analytics.PairingMethod
import com.altalin.pairing.PairingError
import com.altalin.pairing.PairingOutcome
import com.altalin.pairing.PairingPayload
import com.altalin.pairing.PairingService
import com.altalin.pairing.ShowerHandle
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PairingViewModel @Inject constructor(
    private val pairingService: PairingService,
    private val analytics: Analytics,
) : ViewModel() {

    private val _state = MutableStateFlow<PairingUiState>(PairingUiState.Idle)
    val state: StateFlow<PairingUiState> = _state.asStateFlow()

    private var showerHandle: ShowerHandle? = null
    private var activeJob: Job? = null
    /**
     * Set while the QR service call is pending, when state is still Idle, so a second tap in that
     * window is ignored rather than starting a second show.
     */
    private var showStarting = false

    /** Begins showing this device's QR code. */
    fun startShowing(selfDisplayName: String, groupId: Long? = null) {
        // For example, two quick taps: the first sets showStarting, so the second returns here
        // even though state is still Idle.
        if (showStarting || _state.value is PairingUiState.Showing || _state.value is PairingUiState.Connecting) return
        showStarting = true
        analytics.logPairingStarted(PairingMethod.QR_SHOW)
        activeJob = viewModelScope.launch {
            try {
                val handle = pairingService.startShowing(selfDisplayName, groupId)
                // Kept so that reset and onCleared can cancel the wait on the other device.
                showerHandle = handle
                showStarting = false
                // The QR is shown before suspending, because await only returns once pairing
                // finishes.
                _state.value = PairingUiState.Showing(handle.qrText)
                emitOutcome(PairingMethod.QR_SHOW, handle.await())
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from reset or scope teardown is not reported as a
                // network failure.
                throw e
            } catch (_: Exception) {
                // Any other exception, from either the start call or the wait, is reported as
                // NETWORK.
                _state.value = PairingUiState.Failed(PairingError.NETWORK)
                analytics.logPairingCompleted(PairingMethod.QR_SHOW, false, PairingError.NETWORK.name)
            } finally {
                showerHandle = null
                showStarting = false
            }
        }
    }

    /** Switches to the scanning view. */
    fun beginScanning() {
        // Only changes the view; no coroutine or analytics event is started here.
        _state.value = PairingUiState.Scanning
    }

    /** A QR has been scanned on either device. */
    fun onQrScanned(selfDisplayName: String, rawQr: String) {
        // A scan that arrives while one is already connecting is dropped.
        if (_state.value is PairingUiState.Connecting) return
        _state.value = PairingUiState.Connecting
        analytics.logPairingStarted(PairingMethod.QR_SCAN)
        activeJob = viewModelScope.launch {
            try {
                val outcome = pairingService.pairByScanning(selfDisplayName, rawQr)
                emitOutcome(PairingMethod.QR_SCAN, outcome)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.value = PairingUiState.Failed(PairingError.NETWORK)
                analytics.logPairingCompleted(PairingMethod.QR_SCAN, false, PairingError.NETWORK.name)
            }
        }
    }

    /** Joins by an invite deep link. */
    fun joinByInvite(selfDisplayName: String, payload: PairingPayload) {
        // Joining and Connecting both block a repeat join.
        if (_state.value is PairingUiState.Joining || _state.value is PairingUiState.Connecting) return
        _state.value = PairingUiState.Joining(payload.displayName)
        analytics.logPairingStarted(PairingMethod.INVITE_LINK)
        activeJob = viewModelScope.launch {
            try {
                val outcome = pairingService.joinByInvite(selfDisplayName, payload)
                emitInviteOutcome(outcome)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Unlike QR failures, invite failures always carry isInviteJoin = true.
                _state.value = PairingUiState.Failed(PairingError.NETWORK, isInviteJoin = true)
                analytics.logPairingCompleted(PairingMethod.INVITE_LINK, false, PairingError.NETWORK.name)
            }
        }
    }

    /** A malformed invite code was opened. */
    fun failMalformedInvite() {
        // Runs synchronously with no service call, so there is no job to cancel.
        _state.value = PairingUiState.Failed(PairingError.MALFORMED_CODE, isInviteJoin = true)
        analytics.logPairingCompleted(PairingMethod.INVITE_LINK, false, PairingError.MALFORMED_CODE.name)
    }

    /** Cancels any in-flight wait and returns to Idle. */
    fun reset() {
        // Both the handle and the job are cancelled, and the caught CancellationException is
        // rethrown, so neither path writes a Failed state after the reset to Idle.
        showerHandle?.cancel()
        showerHandle = null
        activeJob?.cancel()
        activeJob = null
        _state.value = PairingUiState.Idle
    }

    /**
     * QR paths report failures without the invite flag; emitInviteOutcome is the invite
     * counterpart.
     */
    private fun emitOutcome(method: PairingMethod, outcome: PairingOutcome) {
        _state.value =
            when (outcome) {
                is PairingOutcome.Success -> PairingUiState.Success(outcome.displayName)
                is PairingOutcome.Failure -> PairingUiState.Failed(outcome.error)
            }
        logOutcome(method, outcome)
    }

    private fun emitInviteOutcome(outcome: PairingOutcome) {
        _state.value =
            when (outcome) {
                is PairingOutcome.Success -> PairingUiState.Success(outcome.displayName)
                is PairingOutcome.Failure ->
                    PairingUiState.Failed(outcome.error, isInviteJoin = true)
            }
        logOutcome(PairingMethod.INVITE_LINK, outcome)
    }

    /**
     * Failures pass the error's enum name as the reason; successes pass none.
     */
    private fun logOutcome(method: PairingMethod, outcome: PairingOutcome) {
        when (outcome) {
            is PairingOutcome.Success -> analytics.logPairingCompleted(method, true)
            is PairingOutcome.Failure ->
                analytics.logPairingCompleted(method, false, outcome.error.name)
        }
    }

    /**
     * viewModelScope cancels its own jobs, but the handle is cancelled explicitly as well.
     */
    override fun onCleared() {
        showerHandle?.cancel()
        super.onCleared()
    }
}
