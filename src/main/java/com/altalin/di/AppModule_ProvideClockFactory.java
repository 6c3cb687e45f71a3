package com.altalin.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.time.Clock;

/**
 * Factory for AppModule.provideClock(). The Clock is scoped by the component, not here, so each
 * get() asks the module again.
 */
public final class AppModule_ProvideClockFactory implements Factory<Clock> {
  @Override
  public Clock get() {
    return provideClock();
  }

  public static AppModule_ProvideClockFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Clock provideClock() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideClock());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideClockFactory INSTANCE = new AppModule_ProvideClockFactory();
  }
}
