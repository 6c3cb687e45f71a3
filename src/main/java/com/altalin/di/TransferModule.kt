/*
 * Tells Hilt which concrete class to supply for each transfer interface, so code that asks for an
 * interface such as MediaSender or PeerLookup gets the matching implementation. Every binding
 * lives in SingletonComponent and is scoped @Singleton, so each interface resolves to one shared
 * instance for the whole application. Because @Binds only maps types, each implementation class
 * has to be constructible by Dagger itself, usually through an @Inject constructor. The order of
 * the bindings does not matter.
 */
package com.altalin.di

import com.altalin.data.transfer.AlbumCatalogProvider
import com.altalin.data.transfer.AlbumCatalogReconciler
import com.altalin.data.transfer.AlbumInterestFilter
import com.altalin.data.transfer.AssetSource
import com.altalin.data.transfer.CacheFileStagingFactory
import com.altalin.data.transfer.ContentResolverAssetSource
import com.altalin.data.transfer.GroupRosterProvider
import com.altalin.data.transfer.GroupRosterReconciler
import com.altalin.data.transfer.KtorMediaPuller
import com.altalin.data.transfer.KtorMediaSender
import com.altalin.data.transfer.KtorPeerOriginalRequester
import com.altalin.data.transfer.MediaStoreWriter
import com.altalin.data.transfer.MediaStoreWriterImpl
import com.altalin.data.transfer.NsdPeerLocator
import com.altalin.data.transfer.OriginalRequestHandler
import com.altalin.data.transfer.PeerLookup
import com.altalin.data.transfer.PeerOriginalRequester
import com.altalin.data.transfer.PullRequestHandler
import com.altalin.data.transfer.RealOriginalFetcher
import com.altalin.data.transfer.ReceivedMediaIndexer
import com.altalin.data.transfer.RoomAlbumCatalogProvider
import com.altalin.data.transfer.RoomAlbumCatalogReconciler
import com.altalin.data.transfer.RoomAlbumInterestFilter
import com.altalin.data.transfer.RoomGroupRosterProvider
import com.altalin.data.transfer.RoomGroupRosterReconciler
import com.altalin.data.transfer.RoomPeerLookup
import com.altalin.data.transfer.RoomReceivedMediaIndexer
import com.altalin.data.transfer.StagingFactory
import com.altalin.data.transfer.SyncNotifier
import com.altalin.data.transfer.SyncTriggerOriginalRequestHandler
import com.altalin.data.transfer.SyncTriggerPullRequestHandler
import com.altalin.domain.transfer.MediaPuller
import com.altalin.domain.transfer.MediaSender
import com.altalin.domain.transfer.OriginalFetcher
import com.altalin.domain.transfer.PeerLocator
import com.altalin.notification.SyncNotificationManager

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Binds the transfer-layer Android/IO adapters (domain ports + data `*Handler`s)
 * to their implementations.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class TransferModule {
    @Binds @Singleton abstract fun bindMediaSender(impl: KtorMediaSender): MediaSender
    @Binds @Singleton abstract fun bindMediaPuller(impl: KtorMediaPuller): MediaPuller
    @Binds @Singleton abstract fun bindPeerLocator(impl: NsdPeerLocator): PeerLocator
    /**
     * Staging, asset reading and MediaStore writing sit behind interfaces, so tests can substitute
     * fakes without Android storage.
     */
    @Binds @Singleton abstract fun bindStagingFactory(impl: CacheFileStagingFactory): StagingFactory
    @Binds @Singleton abstract fun bindAssetSource(impl: ContentResolverAssetSource): AssetSource
    @Binds @Singleton abstract fun bindMediaStoreWriter(impl: MediaStoreWriterImpl): MediaStoreWriter
    /**
     * These seven bindings all point at Room-named implementations, so peer lookup, indexing,
     * album interest, group rosters and album catalogs share the app's database through their own
     * DAOs.
     */
    @Binds @Singleton abstract fun bindPeerLookup(impl: RoomPeerLookup): PeerLookup
    @Binds @Singleton abstract fun bindReceivedMediaIndexer(impl: RoomReceivedMediaIndexer): ReceivedMediaIndexer
    @Binds @Singleton abstract fun bindAlbumInterestFilter(impl: RoomAlbumInterestFilter): AlbumInterestFilter
    @Binds @Singleton abstract fun bindGroupRosterProvider(impl: RoomGroupRosterProvider): GroupRosterProvider
    @Binds @Singleton abstract fun bindGroupRosterReconciler(impl: RoomGroupRosterReconciler): GroupRosterReconciler
    @Binds @Singleton abstract fun bindAlbumCatalogProvider(impl: RoomAlbumCatalogProvider): AlbumCatalogProvider
    @Binds @Singleton abstract fun bindAlbumCatalogReconciler(impl: RoomAlbumCatalogReconciler): AlbumCatalogReconciler
    /**
     * Incoming pull and original requests are routed to the SyncTrigger handler implementations.
     */
    @Binds @Singleton abstract fun bindPullRequestHandler(impl: SyncTriggerPullRequestHandler): PullRequestHandler
    @Binds @Singleton abstract fun bindOriginalRequestHandler(impl: SyncTriggerOriginalRequestHandler): OriginalRequestHandler
    /**
     * SyncNotifier is declared in the data layer, but its implementation comes from the
     * notification package, so transfer code depends only on the interface.
     */
    @Binds @Singleton abstract fun bindSyncNotifier(impl: SyncNotificationManager): SyncNotifier

    // Original-bytes fetch: requesting a peer's originals and fetching them.
    @Binds @Singleton abstract fun bindPeerOriginalRequester(impl: KtorPeerOriginalRequester): PeerOriginalRequester
    /**
     * OriginalFetcher is a domain port, and here it resolves to RealOriginalFetcher.
     */
    @Binds @Singleton abstract fun bindOriginalFetcher(impl: RealOriginalFetcher): OriginalFetcher
}
