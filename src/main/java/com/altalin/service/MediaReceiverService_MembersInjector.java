/*
 * Fills four fields of an existing MediaReceiverService: its receive session, IdentityKeyManager,
 * NsdReceiverAdvertiser and FgsBudgetTracker. Unlike a factory, it never constructs the service,
 * so the service object must exist before injectMembers writes into it. Each static inject method
 * sets one field on its own, and injectMembers runs all four in a fixed order.
 */
package com.altalin.service;

import com.altalin.crypto.IdentityKeyManager;
import com.altalin.data.transfer.MediaReceiveSession;
import com.altalin.data.transfer.NsdReceiverAdvertiser;
import com.altalin.diagnostics.FgsBudgetTracker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MediaReceiverService_MembersInjector implements MembersInjector<MediaReceiverService> {
  private final Provider<MediaReceiveSession> receiveSessionProvider;

  private final Provider<IdentityKeyManager> identityProvider;

  private final Provider<NsdReceiverAdvertiser> advertiserProvider;

  private final Provider<FgsBudgetTracker> fgsBudgetTrackerProvider;

  public MediaReceiverService_MembersInjector(
      Provider<MediaReceiveSession> receiveSessionProvider,
      Provider<IdentityKeyManager> identityProvider,
      Provider<NsdReceiverAdvertiser> advertiserProvider,
      Provider<FgsBudgetTracker> fgsBudgetTrackerProvider) {
    this.receiveSessionProvider = receiveSessionProvider;
    this.identityProvider = identityProvider;
    this.advertiserProvider = advertiserProvider;
    this.fgsBudgetTrackerProvider = fgsBudgetTrackerProvider;
  }

  public static MembersInjector<MediaReceiverService> create(
      Provider<MediaReceiveSession> receiveSessionProvider,
      Provider<IdentityKeyManager> identityProvider,
      Provider<NsdReceiverAdvertiser> advertiserProvider,
      Provider<FgsBudgetTracker> fgsBudgetTrackerProvider) {
    return new MediaReceiverService_MembersInjector(receiveSessionProvider, identityProvider, advertiserProvider, fgsBudgetTrackerProvider);
  }

  /**
   * Fields are written only after the service is constructed, so its constructor cannot see them.
   * Nothing here assigns them until this method runs, and the service must not rely on them before
   * that.
   */
  @Override
  public void injectMembers(MediaReceiverService instance) {
    // Each provider is asked once per call, in the order session, identity, advertiser, tracker.
    // If a provider throws, the fields after it stay unassigned.
    injectReceiveSession(instance, receiveSessionProvider.get());
    injectIdentity(instance, identityProvider.get());
    injectAdvertiser(instance, advertiserProvider.get());
    injectFgsBudgetTracker(instance, fgsBudgetTrackerProvider.get());
  }

  public static void injectReceiveSession(MediaReceiverService instance,
      MediaReceiveSession receiveSession) {
    // Writes the field directly, which needs receiveSession to be visible from this package. A
    // second call replaces the earlier value.
    instance.receiveSession = receiveSession;
  }

  public static void injectIdentity(MediaReceiverService instance, IdentityKeyManager identity) {
    instance.identity = identity;
  }

  public static void injectAdvertiser(MediaReceiverService instance,
      NsdReceiverAdvertiser advertiser) {
    instance.advertiser = advertiser;
  }

  public static void injectFgsBudgetTracker(MediaReceiverService instance,
      FgsBudgetTracker fgsBudgetTracker) {
    instance.fgsBudgetTracker = fgsBudgetTracker;
  }
}
