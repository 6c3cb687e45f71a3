/*
 * Declares the assisted factory through which Hilt's worker support builds ReceiverStartWorker.
 */
package com.altalin.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ReceiverStartWorker_AssistedFactory extends WorkerAssistedFactory<ReceiverStartWorker> {}
