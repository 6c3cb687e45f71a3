package com.altalin.diagnostics;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;

/**
 * Public wrapper around the internal FgsBudgetTrackerEntryPoint, so SingletonC can implement it
 * and EntryPointAccessors can cast the application component to it.
 */
@OriginatingElement(
    topLevelClass = FgsBudgetTrackerEntryPoint.class
)
@EntryPoint
@InstallIn(SingletonComponent.class)
public interface HiltWrapper_FgsBudgetTrackerEntryPoint extends FgsBudgetTrackerEntryPoint {
}
