/*
 * Resolves the sync-side interfaces. None of its bindings carry @Singleton, so whether injectors
 * share an instance depends only on any scope annotation on each implementation class.
 */
package com.altalin.di

import com.altalin.data.sync.RealSyncPayloadAssembler
import com.altalin.data.sync.SyncPayloadAssembler
import com.altalin.data.sync.WorkManagerOriginalFetchTrigger
import com.altalin.data.sync.WorkManagerSyncTrigger
import com.altalin.domain.sync.OriginalFetchTrigger
import com.altalin.domain.sync.SyncTrigger
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

// Binds the sync-trigger, original-fetch-trigger and payload-assembler seams
// to their implementations.
//
// Abstract because it only holds @Binds methods.
@Module
@InstallIn(SingletonComponent::class)
@Suppress("UNUSED")
abstract class SyncModule {

    @Binds
    abstract fun bindSyncTrigger(impl: WorkManagerSyncTrigger): SyncTrigger

    @Binds
    abstract fun bindSyncPayloadAssembler(impl: RealSyncPayloadAssembler): SyncPayloadAssembler

    @Binds
    abstract fun bindOriginalFetchTrigger(impl: WorkManagerOriginalFetchTrigger): OriginalFetchTrigger
}
