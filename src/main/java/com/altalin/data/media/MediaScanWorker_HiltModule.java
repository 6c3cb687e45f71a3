/*
 * Registers the worker's assisted factory in a Hilt multibinding map keyed by a string. That
 * string must equal MediaScanWorker's fully qualified class name for a lookup by worker class to
 * find it.
 */
package com.altalin.data.media;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface MediaScanWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.altalin.data.media.MediaScanWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(MediaScanWorker_AssistedFactory factory);
}
