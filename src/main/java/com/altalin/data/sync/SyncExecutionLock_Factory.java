/*
 * Produces SyncExecutionLock objects. The factory itself has no dependencies and is one shared
 * instance held in InstanceHolder, yet each get still constructs a new lock.
 */
package com.altalin.data.sync;

import dagger.internal.Factory;

public final class SyncExecutionLock_Factory implements Factory<SyncExecutionLock> {
  @Override
  public SyncExecutionLock get() {
    return newInstance();
  }

  public static SyncExecutionLock_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SyncExecutionLock newInstance() {
    return new SyncExecutionLock();
  }

  private static final class InstanceHolder {
    private static final SyncExecutionLock_Factory INSTANCE = new SyncExecutionLock_Factory();
  }
}
