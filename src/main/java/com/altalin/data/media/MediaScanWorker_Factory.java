/*
 * Builds MediaScanWorker by joining the run-time Context and WorkerParameters with a
 * MediaRepository read from its provider on every get call. It does not implement Factory, because
 * two constructor arguments arrive per call rather than from providers.
 */
package com.altalin.data.media;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class MediaScanWorker_Factory {
  private final Provider<MediaRepository> mediaRepositoryProvider;

  public MediaScanWorker_Factory(Provider<MediaRepository> mediaRepositoryProvider) {
    this.mediaRepositoryProvider = mediaRepositoryProvider;
  }

  public MediaScanWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, mediaRepositoryProvider.get());
  }

  public static MediaScanWorker_Factory create(
      Provider<MediaRepository> mediaRepositoryProvider) {
    return new MediaScanWorker_Factory(mediaRepositoryProvider);
  }

  public static MediaScanWorker newInstance(Context appContext, WorkerParameters params,
      MediaRepository mediaRepository) {
    return new MediaScanWorker(appContext, params, mediaRepository);
  }
}
