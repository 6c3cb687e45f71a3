/*
 * Declares the injection method that ActivityC implements to inject MainActivity instances.
 */
package com.altalin;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
