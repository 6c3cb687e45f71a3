/*
 * Dagger factory for MediaContentHasher, built from an AssetSource. Every get() reads the
 * AssetSource provider again and constructs a new hasher, while newInstance takes an AssetSource
 * directly.
 */
package com.altalin.data.media;

import com.altalin.data.transfer.AssetSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaContentHasher_Factory implements Factory<MediaContentHasher> {
  private final Provider<AssetSource> assetSourceProvider;

  public MediaContentHasher_Factory(Provider<AssetSource> assetSourceProvider) {
    this.assetSourceProvider = assetSourceProvider;
  }

  @Override
  public MediaContentHasher get() {
    return newInstance(assetSourceProvider.get());
  }

  public static MediaContentHasher_Factory create(Provider<AssetSource> assetSourceProvider) {
    return new MediaContentHasher_Factory(assetSourceProvider);
  }

  public static MediaContentHasher newInstance(AssetSource assetSource) {
    return new MediaContentHasher(assetSource);
  }
}
