/*
 * Declares one method that takes a MediaReceiverService to have its fields injected.
 */
package com.altalin.service;

public interface MediaReceiverService_GeneratedInjector {
  void injectMediaReceiverService(MediaReceiverService mediaReceiverService);
}
