/*
 * Holds the multi-group-free flag as a StateFlow that starts true and takes the fetched remote
 * value after each refresh.
 */
package com.altalin.data.repository

import com.altalin.domain.config.RemoteConfigGateway
import com.altalin.domain.repository.FeatureFlags
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class FeatureFlagsImpl @Inject constructor(
    private val gateway: RemoteConfigGateway,
) : FeatureFlags {

    private val _isMultiGroupFree = MutableStateFlow(true)   // free until remote config says otherwise
    override val isMultiGroupFree = _isMultiGroupFree.asStateFlow()

    override suspend fun refresh() {
        // Activation runs first so getBoolean reads the newly fetched values.
        gateway.fetchAndActivate()
        _isMultiGroupFree.value = gateway.getBoolean(KEY_MULTI_GROUP_FREE)
    }

    companion object {
        const val KEY_MULTI_GROUP_FREE = "multi_group_free"
    }
}
