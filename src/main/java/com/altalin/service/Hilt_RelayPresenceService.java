package com.altalin.service;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of RelayPresenceService. Injects the service's fields from a service component, a
 * child of the application component, in onCreate before the subclass body runs.
 */
public abstract class Hilt_RelayPresenceService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  /**
   * Injects once; a second call does nothing.
   */
  protected void inject() {
    if (!injected) {
      injected = true;
      // Safe because RelayPresenceService is the only subclass.
      ((RelayPresenceService_GeneratedInjector) this.generatedComponent()).injectRelayPresenceService(UnsafeCasts.<RelayPresenceService>unsafeCast(this));
    }
  }
}
