/*
 * Lets FgsBudgetTracker.from fetch the singleton tracker from Hilt's application component.
 */
package com.altalin.diagnostics

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface FgsBudgetTrackerEntryPoint {
    fun fgsBudgetTracker(): FgsBudgetTracker
}
