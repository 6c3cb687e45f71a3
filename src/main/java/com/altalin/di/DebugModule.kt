/*
 * Resolves the three debug interfaces to their Room- and Android-backed classes when Dagger
 * generates the component. Each one is cached as a singleton for the life of the application
 * component.
 */
package com.altalin.di

import com.altalin.data.debug.AndroidDebugPeerActions
import com.altalin.data.debug.AndroidDebugRuntimeStatus
import com.altalin.data.debug.RoomDebugStateRepository
import com.altalin.domain.debug.DebugPeerActions
import com.altalin.domain.debug.DebugRuntimeStatus
import com.altalin.domain.debug.DebugStateRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

// Wires the debug screen's seams: the Room-backed DebugStateRepository, the
// runtime-status probe, and the debug peer actions.
@Module
@InstallIn(SingletonComponent::class)
abstract class DebugModule {

    /**
     * To swap the Room-backed repository for another class, change only this parameter type. The
     * replacement must implement DebugStateRepository and be constructible by Hilt.
     */
    @Binds
    @Singleton
    abstract fun bindDebugStateRepository(impl: RoomDebugStateRepository): DebugStateRepository

    @Binds
    @Singleton
    abstract fun bindDebugRuntimeStatus(impl: AndroidDebugRuntimeStatus): DebugRuntimeStatus

    @Binds
    @Singleton
    abstract fun bindDebugPeerActions(impl: AndroidDebugPeerActions): DebugPeerActions

}
