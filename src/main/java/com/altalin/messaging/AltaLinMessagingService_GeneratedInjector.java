/*
 * Declares one injection hook that fills the fields of an existing AltaLinMessagingService.
 */
package com.altalin.messaging;

public interface AltaLinMessagingService_GeneratedInjector {
  void injectAltaLinMessagingService(AltaLinMessagingService altaLinMessagingService);
}
