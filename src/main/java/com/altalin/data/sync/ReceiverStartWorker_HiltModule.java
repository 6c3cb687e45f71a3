/*
 * Adds ReceiverStartWorker's assisted factory to the map Hilt's worker factory reads. The key must
 * equal the worker's fully qualified class name, because lookup is by that name.
 */
package com.altalin.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface ReceiverStartWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.altalin.data.sync.ReceiverStartWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      ReceiverStartWorker_AssistedFactory factory);
}
