/*
 * Dagger factory for FileThumbnailStore. get() resolves the Context provider on every call and
 * returns a new store each time; newInstance skips the provider for callers that already hold a
 * Context.
 */
package com.altalin.data.media;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileThumbnailStore_Factory implements Factory<FileThumbnailStore> {
  private final Provider<Context> contextProvider;

  public FileThumbnailStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FileThumbnailStore get() {
    return newInstance(contextProvider.get());
  }

  public static FileThumbnailStore_Factory create(Provider<Context> contextProvider) {
    return new FileThumbnailStore_Factory(contextProvider);
  }

  public static FileThumbnailStore newInstance(Context context) {
    return new FileThumbnailStore(context);
  }
}
