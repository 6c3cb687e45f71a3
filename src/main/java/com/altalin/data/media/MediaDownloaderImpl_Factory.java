/*
 * Dagger factory for MediaDownloaderImpl. get() resolves the Context provider each time and builds
 * a new downloader; newInstance is the direct path when a Context is already at hand.
 */
package com.altalin.data.media;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaDownloaderImpl_Factory implements Factory<MediaDownloaderImpl> {
  private final Provider<Context> contextProvider;

  public MediaDownloaderImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaDownloaderImpl get() {
    return newInstance(contextProvider.get());
  }

  public static MediaDownloaderImpl_Factory create(Provider<Context> contextProvider) {
    return new MediaDownloaderImpl_Factory(contextProvider);
  }

  public static MediaDownloaderImpl newInstance(Context context) {
    return new MediaDownloaderImpl(context);
  }
}
