/*
 * Covers the media layer, from MediaStore queries and picker imports through thumbnails, scan
 * state and downloads. Every binding is @Singleton, so any state an implementation keeps, such as
 * whatever the SharedPreferences-backed scan-state store holds, is shared by all classes injecting
 * that interface.
 */
package com.altalin.di

import com.altalin.data.media.BitmapThumbnailGenerator
import com.altalin.data.media.FileThumbnailStore
import com.altalin.data.media.MediaDownloader
import com.altalin.data.media.MediaDownloaderImpl
import com.altalin.data.media.MediaLibrary
import com.altalin.data.media.MediaRepository
import com.altalin.data.media.MediaStoreDataSource
import com.altalin.data.media.MediaStoreDataSourceImpl
import com.altalin.data.media.PickedMediaImporter
import com.altalin.data.media.PickedMediaImporterImpl
import com.altalin.data.media.PickedUriReader
import com.altalin.data.media.PickedUriReaderImpl
import com.altalin.data.media.ScanStateStore
import com.altalin.data.media.SharedPrefsScanStateStore
import com.altalin.data.media.ThumbnailGenerator
import com.altalin.data.media.ThumbnailStore
import com.altalin.data.media.WorkManagerMediaScanTrigger
import com.altalin.domain.media.MediaScanTrigger
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

// Wires the MediaStore seams: each interface is bound to its one implementation.
@Module
@InstallIn(SingletonComponent::class)
abstract class MediaModule {

    @Binds
    @Singleton
    abstract fun bindMediaStoreDataSource(impl: MediaStoreDataSourceImpl): MediaStoreDataSource

    /**
     * MediaLibrary is served by a class named MediaRepository, not one named after the interface.
     * Look for MediaRepository when tracing library calls.
     */
    @Binds
    @Singleton
    abstract fun bindMediaLibrary(impl: MediaRepository): MediaLibrary

    @Binds
    @Singleton
    abstract fun bindThumbnailGenerator(impl: BitmapThumbnailGenerator): ThumbnailGenerator

    @Binds
    @Singleton
    abstract fun bindThumbnailStore(impl: FileThumbnailStore): ThumbnailStore

    @Binds
    @Singleton
    abstract fun bindScanStateStore(impl: SharedPrefsScanStateStore): ScanStateStore

    @Binds
    @Singleton
    abstract fun bindMediaScanTrigger(impl: WorkManagerMediaScanTrigger): MediaScanTrigger

    @Binds
    @Singleton
    abstract fun bindPickedUriReader(impl: PickedUriReaderImpl): PickedUriReader

    @Binds
    @Singleton
    abstract fun bindPickedMediaImporter(impl: PickedMediaImporterImpl): PickedMediaImporter

    @Binds
    @Singleton
    abstract fun bindMediaDownloader(impl: MediaDownloaderImpl): MediaDownloader
}
