/*
 * Makes each domain repository resolve to its data-layer implementation, so domain callers never
 * name the concrete classes. Every binding is @Singleton, so one repository object per interface
 * lives as long as the application, and any cache it holds is seen by all injectors.
 */
package com.altalin.di

import com.altalin.data.repository.AlbumRepositoryImpl
import com.altalin.data.repository.GroupRepositoryImpl
import com.altalin.data.repository.InviteRepositoryImpl
import com.altalin.data.repository.PairingRepositoryImpl
import com.altalin.data.repository.PeerRepositoryImpl
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.repository.GroupRepository
import com.altalin.domain.repository.InviteRepository
import com.altalin.domain.repository.PairingRepository
import com.altalin.domain.repository.PeerRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

// Binds the domain repository interfaces to their data-layer implementations.
@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {

    @Binds
    @Singleton
    abstract fun bindAlbumRepository(impl: AlbumRepositoryImpl): AlbumRepository

    @Binds
    @Singleton
    abstract fun bindPeerRepository(impl: PeerRepositoryImpl): PeerRepository

    @Binds
    @Singleton
    abstract fun bindInviteRepository(impl: InviteRepositoryImpl): InviteRepository

    @Binds
    @Singleton
    abstract fun bindPairingRepository(impl: PairingRepositoryImpl): PairingRepository

    @Binds
    @Singleton
    abstract fun bindGroupRepository(impl: GroupRepositoryImpl): GroupRepository
}
