/*
 * Supplies RealSyncPayloadAssembler objects to the dependency graph. The constructor keeps
 * providers for a MediaContentHasher, a ThumbnailGenerator and a ThumbnailStore. get resolves all
 * three and hands them to newInstance in that same order, and newInstance passes them to the
 * assembler constructor.
 */
package com.altalin.data.sync;

import com.altalin.data.media.MediaContentHasher;
import com.altalin.data.media.ThumbnailGenerator;
import com.altalin.data.media.ThumbnailStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RealSyncPayloadAssembler_Factory implements Factory<RealSyncPayloadAssembler> {
  private final Provider<MediaContentHasher> contentHasherProvider;

  private final Provider<ThumbnailGenerator> thumbnailGeneratorProvider;

  private final Provider<ThumbnailStore> thumbnailStoreProvider;

  public RealSyncPayloadAssembler_Factory(Provider<MediaContentHasher> contentHasherProvider,
      Provider<ThumbnailGenerator> thumbnailGeneratorProvider,
      Provider<ThumbnailStore> thumbnailStoreProvider) {
    this.contentHasherProvider = contentHasherProvider;
    this.thumbnailGeneratorProvider = thumbnailGeneratorProvider;
    this.thumbnailStoreProvider = thumbnailStoreProvider;
  }

  @Override
  public RealSyncPayloadAssembler get() {
    // A new assembler is constructed on every get, so any reuse must come from a scoped binding
    // around this factory.
    return newInstance(contentHasherProvider.get(), thumbnailGeneratorProvider.get(), thumbnailStoreProvider.get());
  }

  public static RealSyncPayloadAssembler_Factory create(
      Provider<MediaContentHasher> contentHasherProvider,
      Provider<ThumbnailGenerator> thumbnailGeneratorProvider,
      Provider<ThumbnailStore> thumbnailStoreProvider) {
    return new RealSyncPayloadAssembler_Factory(contentHasherProvider, thumbnailGeneratorProvider, thumbnailStoreProvider);
  }

  /**
   * Argument order matches the assembler constructor. Because this method is public and static, a
   * caller can also build an assembler directly with collaborators of its choosing.
   */
  public static RealSyncPayloadAssembler newInstance(MediaContentHasher contentHasher,
      ThumbnailGenerator thumbnailGenerator, ThumbnailStore thumbnailStore) {
    return new RealSyncPayloadAssembler(contentHasher, thumbnailGenerator, thumbnailStore);
  }
}
