package com.altalin;

/**
 * SingletonC extends this interface, so AltaLinApplication is injected from application-wide
 * bindings.
 */
public interface AltaLinApplication_GeneratedInjector {
  void injectAltaLinApplication(AltaLinApplication altaLinApplication);
}
