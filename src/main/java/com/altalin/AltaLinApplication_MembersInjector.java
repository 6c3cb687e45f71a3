/*
 * Fills eleven dependency fields of an AltaLinApplication instance. The constructor and create
 * only store one Provider per field. injectMembers asks each provider for a value in a fixed order
 * and passes it to a matching static setter, which assigns the field directly. Because the setters
 * write the fields themselves, those fields must be visible from this package. The setters can
 * also be called on their own to set a single field without a provider.
 */
package com.altalin;

import androidx.hilt.work.HiltWorkerFactory;

import com.altalin.crypto.IdentityKeyManager;
import com.altalin.data.local.dao.PeerDao;
import com.altalin.data.relay.FcmTokenSynchronizer;
import com.altalin.data.repository.EntitlementRepositoryImpl;
import com.altalin.diagnostics.CrashContextReporter;
import com.altalin.domain.repository.FeatureFlags;
import com.altalin.domain.sync.SyncTrigger;
import com.altalin.notification.SyncNotificationManager;
import com.altalin.service.RelayPresenceManager;
import com.altalin.service.WifiConnectivityMonitor;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Holds one provider per injected field of AltaLinApplication and fills those fields on request.
 * Nothing is obtained from any provider until injectMembers runs.
 */
public final class AltaLinApplication_MembersInjector implements MembersInjector<AltaLinApplication> {
  /**
   * Every provider field is final and assigned once in the constructor. The eleven providers pair
   * one-to-one with the eleven static setters below.
   */
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<FcmTokenSynchronizer> fcmTokenSynchronizerProvider;

  private final Provider<SyncNotificationManager> syncNotificationManagerProvider;

  private final Provider<PeerDao> peerDaoProvider;

  /**
   * Supplies the application field named identity, through injectIdentity, rather than a field
   * named after its IdentityKeyManager type.
   */
  private final Provider<IdentityKeyManager> identityProvider;

  private final Provider<SyncTrigger> syncTriggerProvider;

  private final Provider<WifiConnectivityMonitor> wifiConnectivityMonitorProvider;

  private final Provider<RelayPresenceManager> relayPresenceManagerProvider;

  private final Provider<CrashContextReporter> crashContextReporterProvider;

  /**
   * Typed as the concrete EntitlementRepositoryImpl class, so injectEntitlementRepository also
   * takes that class and not an interface.
   */
  private final Provider<EntitlementRepositoryImpl> entitlementRepositoryProvider;

  private final Provider<FeatureFlags> featureFlagsProvider;

  /**
   * Only stores the providers, with no null checks. A null provider shows up later as a
   * NullPointerException when injectMembers calls get on it. Each parameter has a distinct
   * Provider type argument, so passing two providers in the wrong order fails to compile.
   */
  public AltaLinApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<FcmTokenSynchronizer> fcmTokenSynchronizerProvider,
      Provider<SyncNotificationManager> syncNotificationManagerProvider,
      Provider<PeerDao> peerDaoProvider, Provider<IdentityKeyManager> identityProvider,
      Provider<SyncTrigger> syncTriggerProvider,
      Provider<WifiConnectivityMonitor> wifiConnectivityMonitorProvider,
      Provider<RelayPresenceManager> relayPresenceManagerProvider,
      Provider<CrashContextReporter> crashContextReporterProvider,
      Provider<EntitlementRepositoryImpl> entitlementRepositoryProvider,
      Provider<FeatureFlags> featureFlagsProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.fcmTokenSynchronizerProvider = fcmTokenSynchronizerProvider;
    this.syncNotificationManagerProvider = syncNotificationManagerProvider;
    this.peerDaoProvider = peerDaoProvider;
    this.identityProvider = identityProvider;
    this.syncTriggerProvider = syncTriggerProvider;
    this.wifiConnectivityMonitorProvider = wifiConnectivityMonitorProvider;
    this.relayPresenceManagerProvider = relayPresenceManagerProvider;
    this.crashContextReporterProvider = crashContextReporterProvider;
    this.entitlementRepositoryProvider = entitlementRepositoryProvider;
    this.featureFlagsProvider = featureFlagsProvider;
  }

  /**
   * Builds the same object as the constructor and returns it as the MembersInjector interface
   * type, so callers do not depend on this class.
   */
  public static MembersInjector<AltaLinApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<FcmTokenSynchronizer> fcmTokenSynchronizerProvider,
      Provider<SyncNotificationManager> syncNotificationManagerProvider,
      Provider<PeerDao> peerDaoProvider, Provider<IdentityKeyManager> identityProvider,
      Provider<SyncTrigger> syncTriggerProvider,
      Provider<WifiConnectivityMonitor> wifiConnectivityMonitorProvider,
      Provider<RelayPresenceManager> relayPresenceManagerProvider,
      Provider<CrashContextReporter> crashContextReporterProvider,
      Provider<EntitlementRepositoryImpl> entitlementRepositoryProvider,
      Provider<FeatureFlags> featureFlagsProvider) {
    return new AltaLinApplication_MembersInjector(workerFactoryProvider, fcmTokenSynchronizerProvider, syncNotificationManagerProvider, peerDaoProvider, identityProvider, syncTriggerProvider, wifiConnectivityMonitorProvider, relayPresenceManagerProvider, crashContextReporterProvider, entitlementRepositoryProvider, featureFlagsProvider);
  }

  /**
   * Each value is fetched just before its field is set, in declaration order from workerFactory to
   * featureFlags. If one get call throws, the fields set before it keep their new values and the
   * later ones are left untouched. Calling this method again fetches fresh results from every
   * provider and overwrites all eleven fields.
   */
  @Override
  public void injectMembers(AltaLinApplication instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectFcmTokenSynchronizer(instance, fcmTokenSynchronizerProvider.get());
    injectSyncNotificationManager(instance, syncNotificationManagerProvider.get());
    injectPeerDao(instance, peerDaoProvider.get());
    injectIdentity(instance, identityProvider.get());
    injectSyncTrigger(instance, syncTriggerProvider.get());
    injectWifiConnectivityMonitor(instance, wifiConnectivityMonitorProvider.get());
    injectRelayPresenceManager(instance, relayPresenceManagerProvider.get());
    injectCrashContextReporter(instance, crashContextReporterProvider.get());
    injectEntitlementRepository(instance, entitlementRepositoryProvider.get());
    injectFeatureFlags(instance, featureFlagsProvider.get());
  }

  /**
   * Each static setter does one plain field assignment with no check, so a null argument is stored
   * as null.
   */
  public static void injectWorkerFactory(AltaLinApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectFcmTokenSynchronizer(AltaLinApplication instance,
      FcmTokenSynchronizer fcmTokenSynchronizer) {
    instance.fcmTokenSynchronizer = fcmTokenSynchronizer;
  }

  public static void injectSyncNotificationManager(AltaLinApplication instance,
      SyncNotificationManager syncNotificationManager) {
    instance.syncNotificationManager = syncNotificationManager;
  }

  public static void injectPeerDao(AltaLinApplication instance, PeerDao peerDao) {
    instance.peerDao = peerDao;
  }

  /**
   * Writes the IdentityKeyManager into the field named identity, matching identityProvider.
   */
  public static void injectIdentity(AltaLinApplication instance, IdentityKeyManager identity) {
    instance.identity = identity;
  }

  public static void injectSyncTrigger(AltaLinApplication instance, SyncTrigger syncTrigger) {
    instance.syncTrigger = syncTrigger;
  }

  public static void injectWifiConnectivityMonitor(AltaLinApplication instance,
      WifiConnectivityMonitor wifiConnectivityMonitor) {
    instance.wifiConnectivityMonitor = wifiConnectivityMonitor;
  }

  public static void injectRelayPresenceManager(AltaLinApplication instance,
      RelayPresenceManager relayPresenceManager) {
    instance.relayPresenceManager = relayPresenceManager;
  }

  public static void injectCrashContextReporter(AltaLinApplication instance,
      CrashContextReporter crashContextReporter) {
    instance.crashContextReporter = crashContextReporter;
  }

  public static void injectEntitlementRepository(AltaLinApplication instance,
      EntitlementRepositoryImpl entitlementRepository) {
    instance.entitlementRepository = entitlementRepository;
  }

  /**
   * Last setter in injectMembers, so featureFlags is assigned only after the other ten fields have
   * been set.
   */
  public static void injectFeatureFlags(AltaLinApplication instance, FeatureFlags featureFlags) {
    instance.featureFlags = featureFlags;
  }
}
