package com.altalin;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of AltaLinApplication. Builds the application component on first use, with this
 * application as its context, and injects the application's fields in onCreate before the
 * subclass body runs.
 */
public abstract class Hilt_AltaLinApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerAltaLinApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_AltaLinApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  /**
   * Injects once; a second call does nothing.
   */
  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      // Safe because AltaLinApplication is the only subclass.
      ((AltaLinApplication_GeneratedInjector) generatedComponent()).injectAltaLinApplication(UnsafeCasts.<AltaLinApplication>unsafeCast(this));
    }
  }
}
