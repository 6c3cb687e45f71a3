/*
 * Dagger factory for BitmapThumbnailGenerator. Each get() reads the Context provider again and
 * constructs a fresh instance, while newInstance builds one straight from a Context the caller
 * already holds.
 */
package com.altalin.data.media;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BitmapThumbnailGenerator_Factory implements Factory<BitmapThumbnailGenerator> {
  private final Provider<Context> contextProvider;

  public BitmapThumbnailGenerator_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BitmapThumbnailGenerator get() {
    return newInstance(contextProvider.get());
  }

  public static BitmapThumbnailGenerator_Factory create(Provider<Context> contextProvider) {
    return new BitmapThumbnailGenerator_Factory(contextProvider);
  }

  public static BitmapThumbnailGenerator newInstance(Context context) {
    return new BitmapThumbnailGenerator(context);
  }
}
