/*
 * Declares the Hilt assisted factory that creates MediaScanWorker from a Context and
 * WorkerParameters.
 */
package com.altalin.data.media;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface MediaScanWorker_AssistedFactory extends WorkerAssistedFactory<MediaScanWorker> {
}
