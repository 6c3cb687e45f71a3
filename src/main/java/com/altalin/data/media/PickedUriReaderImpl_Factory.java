/*
 * Dagger factory for PickedUriReaderImpl. get() resolves the Context provider every time and
 * returns a new reader; newInstance constructs one from a Context the caller supplies.
 */
package com.altalin.data.media;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PickedUriReaderImpl_Factory implements Factory<PickedUriReaderImpl> {
  private final Provider<Context> contextProvider;

  public PickedUriReaderImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PickedUriReaderImpl get() {
    return newInstance(contextProvider.get());
  }

  public static PickedUriReaderImpl_Factory create(Provider<Context> contextProvider) {
    return new PickedUriReaderImpl_Factory(contextProvider);
  }

  public static PickedUriReaderImpl newInstance(Context context) {
    return new PickedUriReaderImpl(context);
  }
}
