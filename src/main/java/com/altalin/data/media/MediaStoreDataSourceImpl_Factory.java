/*
 * Dagger factory for MediaStoreDataSourceImpl. Each get() reads the Context provider anew and
 * constructs a new data source, while newInstance builds one from a Context passed in directly.
 */
package com.altalin.data.media;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaStoreDataSourceImpl_Factory implements Factory<MediaStoreDataSourceImpl> {
  private final Provider<Context> contextProvider;

  public MediaStoreDataSourceImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaStoreDataSourceImpl get() {
    return newInstance(contextProvider.get());
  }

  public static MediaStoreDataSourceImpl_Factory create(Provider<Context> contextProvider) {
    return new MediaStoreDataSourceImpl_Factory(contextProvider);
  }

  public static MediaStoreDataSourceImpl newInstance(Context context) {
    return new MediaStoreDataSourceImpl(context);
  }
}
