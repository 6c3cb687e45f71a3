/*
 * Wires the application's object graph as a tree of components. A Builder takes the
 * application-context module and creates the singleton component. That component hands out
 * builders for service and activity-retained components, and those hand out activity, view-model,
 * fragment and view components. Each child keeps references to its ancestors and reaches shared
 * objects through them rather than building its own. Objects come from per-component
 * SwitchingProvider classes that switch on an integer id: most singleton-level bindings are
 * wrapped in DoubleCheck and built once on first use, while private helper methods build a new
 * instance on every call.
 */
package com.altalin;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.goterl.lazysodium.LazySodium;
import com.altalin.analytics.FirebaseAnalyticsLogger;
import com.altalin.crypto.CryptoProvidesModule_ProvideLazySodiumFactory;
import com.altalin.crypto.EncryptedFileIdentityKeyStore;
import com.altalin.crypto.IdentityKeyManager;
import com.altalin.crypto.IdentityKeyStore;
import com.altalin.crypto.SealedBoxOpener;
import com.altalin.data.billing.EntitlementStore;
import com.altalin.data.billing.PlayBillingGateway;
import com.altalin.data.billing.SharedPrefsEntitlementStore;
import com.altalin.data.config.FirebaseRemoteConfigGateway;
import com.altalin.data.debug.AndroidDebugPeerActions;
import com.altalin.data.debug.AndroidDebugRuntimeStatus;
import com.altalin.data.debug.RoomDebugStateRepository;
import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.AlbumDao;
import com.altalin.data.local.dao.AlbumMediaCrossRefDao;
import com.altalin.data.local.dao.GroupDao;
import com.altalin.data.local.dao.GroupMemberRemovalDao;
import com.altalin.data.local.dao.InviteDao;
import com.altalin.data.local.dao.MediaItemDao;
import com.altalin.data.local.dao.MediaTransferDao;
import com.altalin.data.local.dao.OriginalRequestDao;
import com.altalin.data.local.dao.PeerDao;
import com.altalin.data.local.dao.PeerGroupCrossRefDao;
import com.altalin.data.local.dao.RemovedPeerDao;
import com.altalin.data.media.BitmapThumbnailGenerator;
import com.altalin.data.media.FileThumbnailStore;
import com.altalin.data.media.MediaContentHasher;
import com.altalin.data.media.MediaDownloader;
import com.altalin.data.media.MediaDownloaderImpl;
import com.altalin.data.media.MediaLibrary;
import com.altalin.data.media.MediaRepository;
import com.altalin.data.media.MediaScanWorker;
import com.altalin.data.media.MediaScanWorker_AssistedFactory;
import com.altalin.data.media.MediaStoreDataSource;
import com.altalin.data.media.MediaStoreDataSourceImpl;
import com.altalin.data.media.PickedMediaImporter;
import com.altalin.data.media.PickedMediaImporterImpl;
import com.altalin.data.media.PickedUriReader;
import com.altalin.data.media.PickedUriReaderImpl;
import com.altalin.data.media.ScanStateStore;
import com.altalin.data.media.SharedPrefsScanStateStore;
import com.altalin.data.media.ThumbnailGenerator;
import com.altalin.data.media.ThumbnailStore;
import com.altalin.data.media.WorkManagerMediaScanTrigger;
import com.altalin.data.relay.FcmTokenStore;
import com.altalin.data.relay.FcmTokenSynchronizer;
import com.altalin.data.relay.FirebaseFcmTokenProvider;
import com.altalin.data.relay.PeerPresenceResumer;
import com.altalin.data.relay.RelayAuthenticator;
import com.altalin.data.relay.RelayChannelOpener;
import com.altalin.data.relay.RelayClient;
import com.altalin.data.relay.RelayConfig;
import com.altalin.data.relay.RelayDeviceRegistrar;
import com.altalin.data.relay.RelayReceiveCoordinator;
import com.altalin.data.relay.RoomExhaustedPeerFingerprintsProvider;
import com.altalin.data.relay.SharedPrefsFcmTokenStore;
import com.altalin.data.repository.AlbumRepositoryImpl;
import com.altalin.data.repository.DefaultGroupResolver;
import com.altalin.data.repository.EntitlementRepositoryImpl;
import com.altalin.data.repository.FeatureFlagsImpl;
import com.altalin.data.repository.GroupRepositoryImpl;
import com.altalin.data.repository.InviteRepositoryImpl;
import com.altalin.data.repository.PairingRepositoryImpl;
import com.altalin.data.repository.PeerRepositoryImpl;
import com.altalin.data.sync.AlbumRefreshRequester;
import com.altalin.data.sync.OriginalFetchWorker;
import com.altalin.data.sync.OriginalFetchWorker_AssistedFactory;
import com.altalin.data.sync.RealSyncPayloadAssembler;
import com.altalin.data.sync.ReceiverStartWorker;
import com.altalin.data.sync.ReceiverStartWorker_AssistedFactory;
import com.altalin.data.sync.RelayWakeWorker;
import com.altalin.data.sync.RelayWakeWorker_AssistedFactory;
import com.altalin.data.sync.SyncExecutionLock;
import com.altalin.data.sync.SyncPayloadWorker;
import com.altalin.data.sync.SyncPayloadWorker_AssistedFactory;
import com.altalin.data.sync.SyncStatusRecomputer;
import com.altalin.data.sync.SyncTransferProcessor;
import com.altalin.data.sync.TransferFailureReporter;
import com.altalin.data.sync.WorkManagerOriginalFetchTrigger;
import com.altalin.data.sync.WorkManagerSyncTrigger;
import com.altalin.data.transfer.AlbumCatalogProvider;
import com.altalin.data.transfer.AlbumInterestFilter;
import com.altalin.data.transfer.AssetSource;
import com.altalin.data.transfer.CacheFileStagingFactory;
import com.altalin.data.transfer.ContentResolverAssetSource;
import com.altalin.data.transfer.CryptoBoxSealer;
import com.altalin.data.transfer.GroupRosterProvider;
import com.altalin.data.transfer.GroupRosterReconciler;
import com.altalin.data.transfer.IncomingReceiveTracker;
import com.altalin.data.transfer.KtorMediaPuller;
import com.altalin.data.transfer.KtorMediaSender;
import com.altalin.data.transfer.KtorPeerOriginalRequester;
import com.altalin.data.transfer.LanChannelOpener;
import com.altalin.data.transfer.MediaOriginalRequestSession;
import com.altalin.data.transfer.MediaPullSession;
import com.altalin.data.transfer.MediaReceiveSession;
import com.altalin.data.transfer.MediaSendSession;
import com.altalin.data.transfer.MediaStoreWriter;
import com.altalin.data.transfer.MediaStoreWriterImpl;
import com.altalin.data.transfer.NsdPeerLocator;
import com.altalin.data.transfer.NsdReceiverAdvertiser;
import com.altalin.data.transfer.OriginalRequestHandler;
import com.altalin.data.transfer.PeerLookup;
import com.altalin.data.transfer.PullRequestHandler;
import com.altalin.data.transfer.RealOriginalFetcher;
import com.altalin.data.transfer.ReceivedMediaIndexer;
import com.altalin.data.transfer.RoomAlbumCatalogProvider;
import com.altalin.data.transfer.RoomAlbumCatalogReconciler;
import com.altalin.data.transfer.RoomAlbumInterestFilter;
import com.altalin.data.transfer.RoomGroupRosterProvider;
import com.altalin.data.transfer.RoomGroupRosterReconciler;
import com.altalin.data.transfer.RoomPeerLookup;
import com.altalin.data.transfer.RoomReceivedMediaIndexer;
import com.altalin.data.transfer.StagingFactory;
import com.altalin.data.transfer.SyncTriggerOriginalRequestHandler;
import com.altalin.data.transfer.SyncTriggerPullRequestHandler;
import com.altalin.di.AppModule_ProvideClockFactory;
import com.altalin.di.DatabaseModule_ProvideAlbumDaoFactory;
import com.altalin.di.DatabaseModule_ProvideAlbumMediaCrossRefDaoFactory;
import com.altalin.di.DatabaseModule_ProvideGroupDaoFactory;
import com.altalin.di.DatabaseModule_ProvideGroupMemberRemovalDaoFactory;
import com.altalin.di.DatabaseModule_ProvideInviteDaoFactory;
import com.altalin.di.DatabaseModule_ProvideMediaItemDaoFactory;
import com.altalin.di.DatabaseModule_ProvideMediaTransferDaoFactory;
import com.altalin.di.DatabaseModule_ProvideOriginalRequestDaoFactory;
import com.altalin.di.DatabaseModule_ProvidePeerDaoFactory;
import com.altalin.di.DatabaseModule_ProvidePeerGroupCrossRefDaoFactory;
import com.altalin.di.DatabaseModule_ProvideAltaLinDatabaseFactory;
import com.altalin.di.DatabaseModule_ProvideRemovedPeerDaoFactory;
import com.altalin.di.RelayModule_Companion_ProvideRelayConfigFactory;
import com.altalin.di.RelayModule_Companion_ProvideRelayHttpClientFactory;
import com.altalin.diagnostics.CrashContextReporter;
import com.altalin.diagnostics.FgsBudgetTracker;
import com.altalin.domain.config.RemoteConfigGateway;
import com.altalin.domain.debug.DebugRuntimeStatus;
import com.altalin.domain.debug.DebugStateRepository;
import com.altalin.domain.media.MediaScanTrigger;
import com.altalin.domain.repository.AlbumRepository;
import com.altalin.domain.repository.InviteRepository;
import com.altalin.domain.repository.PairingRepository;
import com.altalin.domain.repository.PeerRepository;
import com.altalin.domain.transfer.OriginalFetcher;
import com.altalin.domain.transfer.PeerLocator;
import com.altalin.domain.usecase.ShareMediaIntoAlbumUseCase;
import com.altalin.messaging.AltaLinMessagingService;
import com.altalin.messaging.AltaLinMessagingService_MembersInjector;
import com.altalin.notification.FamilyJoinNotificationManager;
import com.altalin.notification.SyncNotificationManager;
import com.altalin.pairing.GossipFanoutImpl;
import com.altalin.pairing.InviteSessionHandlerImpl;
import com.altalin.pairing.KtorLanPairingConnector;
import com.altalin.pairing.LanAddressProvider;
import com.altalin.pairing.PairingHandshake;
import com.altalin.pairing.PairingServiceImpl;
import com.altalin.pairing.PairingSessionRegistry;
import com.altalin.pairing.VerifiedPeerPersister;
import com.altalin.service.AndroidRelayPresenceController;
import com.altalin.service.MediaReceiverService;
import com.altalin.service.MediaReceiverService_MembersInjector;
import com.altalin.service.RelayPresenceManager;
import com.altalin.service.RelayPresenceService;
import com.altalin.service.RelayPresenceService_MembersInjector;
import com.altalin.service.WifiConnectivityMonitor;
import com.altalin.ui.albums.AlbumDetailViewModel;
import com.altalin.ui.albums.AlbumDetailViewModel_HiltModules;
import com.altalin.ui.albums.AlbumsViewModel;
import com.altalin.ui.albums.AlbumsViewModel_HiltModules;
import com.altalin.ui.debug.DebugStateViewModel;
import com.altalin.ui.debug.DebugStateViewModel_HiltModules;
import com.altalin.ui.family.FamilyViewModel;
import com.altalin.ui.family.FamilyViewModel_HiltModules;
import com.altalin.ui.family.InviteViewModel;
import com.altalin.ui.family.InviteViewModel_HiltModules;
import com.altalin.ui.family.PairingViewModel;
import com.altalin.ui.family.PairingViewModel_HiltModules;
import com.altalin.ui.media.MediaGalleryViewModel;
import com.altalin.ui.media.MediaGalleryViewModel_HiltModules;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.KeepFieldType;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SingleCheck;

import io.ktor.client.HttpClient;

import java.time.Clock;
import java.util.Map;
import java.util.Set;

/**
 * The outer class only provides a static entry point. Its constructor is private and every
 * component type is a private nested class, so callers see just builder() and the component types
 * declared in AltaLinApplication_HiltComponents. The suppressed warnings cover the raw Provider
 * casts and the unchecked (T) casts used in the SwitchingProvider classes below.
 */
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DaggerAltaLinApplication_HiltComponents_SingletonC {
  private DaggerAltaLinApplication_HiltComponents_SingletonC() {
  }

  // Returns a new Builder on each call and shares nothing between builders. Two build() calls
  // therefore give two separate singleton graphs, each with its own database, clock, key manager
  // and relay client.
  public static Builder builder() {
    return new Builder();
  }

  // Collects the one module the singleton component needs; the object is useless until
  // applicationContextModule has been called with a non-null value.
  public static final class Builder {
    /**
     * The only required input. It supplies the application Context that most Android-backed
     * bindings below receive through
     * ApplicationContextModule_ProvideContextFactory.provideContext.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException for null, so a missing module fails
     * here rather than at the first context lookup. Calling this twice keeps the last module
     * passed.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Throws IllegalStateException through checkBuilderRequirement when applicationContextModule
     * was never set. Otherwise the SingletonCImpl constructor runs the five initialize methods,
     * which only create provider objects. No database, HTTP client or other dependency is built
     * until something calls get().
     */
    public AltaLinApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  // Creates the activity-retained component. It carries the singleton component so the retained
  // component and every child below it resolve singleton bindings from the same graph.
  private static final class ActivityRetainedCBuilder implements AltaLinApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public AltaLinApplication_HiltComponents.ActivityRetainedC build() {
      // The SavedStateHandleHolder is required even though ActivityRetainedCImpl does not keep it.
      // build() throws IllegalStateException if savedStateHandleHolder was not called first.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  // Activity components receive both ancestors because the fragment and view builders they create
  // pass the whole chain down. The Activity must be supplied through activity() before build().
  private static final class ActivityCBuilder implements AltaLinApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public AltaLinApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // Adds the ActivityCImpl to the chain so fragments can reach the activity's view-model factory.
  // build() requires fragment() to have been called with a non-null Fragment.
  private static final class FragmentCBuilder implements AltaLinApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public AltaLinApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  // The deepest builder in the tree. It carries all four ancestors so a view inside a fragment
  // sits below every other scope, and build() requires view() first.
  private static final class ViewWithFragmentCBuilder implements AltaLinApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public AltaLinApplication_HiltComponents.ViewWithFragmentC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  // Builds view components that hang directly off an activity with no fragment in between.
  // ViewWithFragmentCBuilder is the variant that also carries a FragmentCImpl.
  private static final class ViewCBuilder implements AltaLinApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public AltaLinApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  // View-model components hang off the activity-retained component rather than the activity. The
  // providers they hold therefore reach singleton bindings through the retained chain and not
  // through any single activity.
  private static final class ViewModelCBuilder implements AltaLinApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    /**
     * Both inputs are mandatory and are checked in order, so a builder missing both reports
     * SavedStateHandle first. ViewModelCImpl stores only the SavedStateHandle, which it later
     * passes to AlbumDetailViewModel.
     */
    @Override
    public AltaLinApplication_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  // Service components depend only on the singleton component. With no activity chain, service
  // injection can draw only on singleton bindings and the service-local nsdReceiverAdvertiser
  // helper.
  private static final class ServiceCBuilder implements AltaLinApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    /**
     * Null is rejected at once with NullPointerException; build() then requires this to have been
     * called.
     */
    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public AltaLinApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  // Holds references to its four ancestors and exposes no bindings of its own. The View it was
  // built for is passed to the constructor but not stored.
  private static final class ViewWithFragmentCImpl extends AltaLinApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    /**
     * These self-reference fields let code inside a component pass itself as a typed argument, the
     * same way it passes its ancestors.
     */
    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  // Fragment components add no bindings of their own. They take the view-model factory from their
  // activity and create child view components through a new ViewWithFragmentCBuilder.
  private static final class FragmentCImpl extends AltaLinApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Delegates to the owning activity, so a fragment uses the same seven view-model keys. It also
     * gets a ViewModelCBuilder tied to the same activity-retained component as the activity's own
     * view models.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * Each call returns a new builder wired with this fragment component and its three ancestors.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  // View components built without a fragment. Like ViewWithFragmentCImpl, they keep their
  // ancestors only, and the View argument is not stored.
  private static final class ViewCImpl extends AltaLinApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  // Activity components provide the view-model factory plumbing and the builders for fragment and
  // view children; nothing is scoped at this level.
  private static final class ActivityCImpl extends AltaLinApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * MainActivity has no members for this component to set, so the body is empty; the method
     * exists because the ActivityC type declares it.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
    }

    /**
     * Builds a new InternalFactoryFactory on every call from the key map and a new
     * ViewModelCBuilder. Hilt's view-model factory uses the keys to recognise which requested
     * classes it can create. It uses the builder to make a ViewModelCImpl that holds the matching
     * providers.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Holds seven entries, one per view model that ViewModelCImpl can create. It must list the
     * same class names as getHiltViewModelMap, or a class could be recognised here yet have no
     * provider there. LazyClassKeyMap matches a Class key by its name, so each string must equal
     * the fully qualified class name.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(7).put(LazyClassKeyProvider.com_altalin_ui_albums_AlbumDetailViewModel, AlbumDetailViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_altalin_ui_albums_AlbumsViewModel, AlbumsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_altalin_ui_debug_DebugStateViewModel, DebugStateViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_altalin_ui_family_FamilyViewModel, FamilyViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_altalin_ui_family_InviteViewModel, InviteViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_altalin_ui_media_MediaGalleryViewModel, MediaGalleryViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_altalin_ui_family_PairingViewModel, PairingViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * Returns a new builder on each call. The caller must still supply savedStateHandle and
     * viewModelLifecycle before build().
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * A new builder per call; each fragment component built from it shares this activity component
     * and its retained parent.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * A new builder per call for views created straight from the activity.
     */
    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    private static final class LazyClassKeyProvider {
      static String com_altalin_ui_albums_AlbumDetailViewModel = "com.altalin.ui.albums.AlbumDetailViewModel";

      static String com_altalin_ui_family_PairingViewModel = "com.altalin.ui.family.PairingViewModel";

      static String com_altalin_ui_family_FamilyViewModel = "com.altalin.ui.family.FamilyViewModel";

      static String com_altalin_ui_albums_AlbumsViewModel = "com.altalin.ui.albums.AlbumsViewModel";

      static String com_altalin_ui_media_MediaGalleryViewModel = "com.altalin.ui.media.MediaGalleryViewModel";

      static String com_altalin_ui_family_InviteViewModel = "com.altalin.ui.family.InviteViewModel";

      static String com_altalin_ui_debug_DebugStateViewModel = "com.altalin.ui.debug.DebugStateViewModel";

      @KeepFieldType
      AlbumDetailViewModel albumDetailViewModel;

      @KeepFieldType
      PairingViewModel pairingViewModel;

      @KeepFieldType
      FamilyViewModel familyViewModel;

      @KeepFieldType
      AlbumsViewModel albumsViewModel;

      @KeepFieldType
      MediaGalleryViewModel mediaGalleryViewModel;

      @KeepFieldType
      InviteViewModel inviteViewModel;

      @KeepFieldType
      DebugStateViewModel debugStateViewModel;
    }
  }

  // Holds seven providers that are not wrapped in DoubleCheck, so each get() constructs a new view
  // model. Singleton dependencies are fetched from singletonCImpl at that moment.
  private static final class ViewModelCImpl extends AltaLinApplication_HiltComponents.ViewModelC {
    /**
     * Stored because AlbumDetailViewModel receives it directly; none of the other six view models
     * takes it.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * This field and the six below are set once in initialize to bare SwitchingProvider objects.
     * Two get() calls on the same field therefore return two distinct view-model instances.
     */
    private Provider<AlbumDetailViewModel> albumDetailViewModelProvider;

    private Provider<AlbumsViewModel> albumsViewModelProvider;

    private Provider<DebugStateViewModel> debugStateViewModelProvider;

    private Provider<FamilyViewModel> familyViewModelProvider;

    private Provider<InviteViewModel> inviteViewModelProvider;

    private Provider<MediaGalleryViewModel> mediaGalleryViewModelProvider;

    private Provider<PairingViewModel> pairingViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      // initialize runs inside the constructor, so every provider field is set before
      // getHiltViewModelMap can read it. If that map were built earlier it would contain null
      // providers.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Built on every call, so AlbumDetailViewModel, AlbumsViewModel and MediaGalleryViewModel each
     * receive their own use case. Inside it, the album repository and thumbnail generator are the
     * shared DoubleCheck instances. The MediaItemDao and WorkManagerSyncTrigger come from helpers
     * called anew each time.
     */
    private ShareMediaIntoAlbumUseCase shareMediaIntoAlbumUseCase() {
      return new ShareMediaIntoAlbumUseCase(singletonCImpl.bindAlbumRepositoryProvider.get(), singletonCImpl.mediaItemDao(), singletonCImpl.bindThumbnailGeneratorProvider.get(), singletonCImpl.workManagerSyncTrigger());
    }

    /**
     * Like the use case above, a new reporter per view-model construction. It combines a transfer
     * DAO lookup and a new WorkManagerSyncTrigger with the shared Clock.
     */
    private TransferFailureReporter transferFailureReporter() {
      return new TransferFailureReporter(singletonCImpl.mediaTransferDao(), singletonCImpl.workManagerSyncTrigger(), singletonCImpl.provideClockProvider.get());
    }

    /**
     * Ids 0 to 6 here must match the cases in this class's SwitchingProvider.get. An id with no
     * case passes construction silently and throws AssertionError only on its first get().
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.albumDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.albumsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.debugStateViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.familyViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.inviteViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.mediaGalleryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.pairingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Returns a new map on each call, keyed by class name. The raw Provider casts let a provider
      // typed for one view-model class fill a Provider<ViewModel> slot, which invariant Java
      // generics would otherwise reject. For example, a request for FamilyViewModel finds
      // familyViewModelProvider, whose id 3 builds a new FamilyViewModel.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(7).put(LazyClassKeyProvider.com_altalin_ui_albums_AlbumDetailViewModel, ((Provider) albumDetailViewModelProvider)).put(LazyClassKeyProvider.com_altalin_ui_albums_AlbumsViewModel, ((Provider) albumsViewModelProvider)).put(LazyClassKeyProvider.com_altalin_ui_debug_DebugStateViewModel, ((Provider) debugStateViewModelProvider)).put(LazyClassKeyProvider.com_altalin_ui_family_FamilyViewModel, ((Provider) familyViewModelProvider)).put(LazyClassKeyProvider.com_altalin_ui_family_InviteViewModel, ((Provider) inviteViewModelProvider)).put(LazyClassKeyProvider.com_altalin_ui_media_MediaGalleryViewModel, ((Provider) mediaGalleryViewModelProvider)).put(LazyClassKeyProvider.com_altalin_ui_family_PairingViewModel, ((Provider) pairingViewModelProvider)).build());
    }

    /**
     * No view model in this component uses assisted creation, so this map is always empty.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * The same seven name constants and shrink-keep fields as the activity-level holder. Both
     * holders must stay in step with the map entries that read them.
     */
    private static final class LazyClassKeyProvider {
      static String com_altalin_ui_albums_AlbumDetailViewModel = "com.altalin.ui.albums.AlbumDetailViewModel";

      static String com_altalin_ui_family_PairingViewModel = "com.altalin.ui.family.PairingViewModel";

      static String com_altalin_ui_family_FamilyViewModel = "com.altalin.ui.family.FamilyViewModel";

      static String com_altalin_ui_albums_AlbumsViewModel = "com.altalin.ui.albums.AlbumsViewModel";

      static String com_altalin_ui_media_MediaGalleryViewModel = "com.altalin.ui.media.MediaGalleryViewModel";

      static String com_altalin_ui_family_InviteViewModel = "com.altalin.ui.family.InviteViewModel";

      static String com_altalin_ui_debug_DebugStateViewModel = "com.altalin.ui.debug.DebugStateViewModel";

      @KeepFieldType
      AlbumDetailViewModel albumDetailViewModel;

      @KeepFieldType
      PairingViewModel pairingViewModel;

      @KeepFieldType
      FamilyViewModel familyViewModel;

      @KeepFieldType
      AlbumsViewModel albumsViewModel;

      @KeepFieldType
      MediaGalleryViewModel mediaGalleryViewModel;

      @KeepFieldType
      InviteViewModel inviteViewModel;

      @KeepFieldType
      DebugStateViewModel debugStateViewModel;
    }

    /**
     * Dispatches on an id instead of defining one class per view model. Nothing is constructed
     * until get(), which then pulls singleton dependencies from singletonCImpl and per-call
     * helpers from viewModelCImpl.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      /**
       * Fixed at construction. Values 0 to 6 select a view model, and any other value reaches the
       * default branch.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // com.altalin.ui.albums.AlbumDetailViewModel 
          // Takes fifteen arguments. Ten come from DoubleCheck providers and are shared with other
          // consumers. The use case, failure reporter, original-request DAO and both WorkManager
          // triggers are created by helper calls at this moment. The SavedStateHandle is the one
          // given to this ViewModelCImpl's builder.
          return (T) new AlbumDetailViewModel(singletonCImpl.bindAlbumRepositoryProvider.get(), singletonCImpl.groupRepositoryImplProvider.get(), singletonCImpl.bindMediaLibraryProvider.get(), singletonCImpl.bindPickedMediaImporterProvider.get(), viewModelCImpl.shareMediaIntoAlbumUseCase(), singletonCImpl.bindMediaDownloaderProvider.get(), singletonCImpl.originalRequestDao(), singletonCImpl.workManagerOriginalFetchTrigger(), singletonCImpl.ktorMediaPullerProvider.get(), singletonCImpl.workManagerSyncTrigger(), viewModelCImpl.transferFailureReporter(), singletonCImpl.incomingReceiveTrackerProvider.get(), singletonCImpl.provideClockProvider.get(), singletonCImpl.firebaseAnalyticsLoggerProvider.get(), viewModelCImpl.savedStateHandle);

          case 1: // com.altalin.ui.albums.AlbumsViewModel 
          // Receives the same album, peer and group repository instances as the other album and
          // gallery screens, plus its own use case from the helper call.
          return (T) new AlbumsViewModel(singletonCImpl.bindAlbumRepositoryProvider.get(), singletonCImpl.bindPeerRepositoryProvider.get(), singletonCImpl.groupRepositoryImplProvider.get(), viewModelCImpl.shareMediaIntoAlbumUseCase(), singletonCImpl.bindMediaDownloaderProvider.get(), singletonCImpl.originalRequestDao(), singletonCImpl.workManagerOriginalFetchTrigger(), singletonCImpl.provideClockProvider.get(), singletonCImpl.firebaseAnalyticsLoggerProvider.get());

          case 2: // com.altalin.ui.debug.DebugStateViewModel 
          // The debug repository, runtime status and peer actions are each DoubleCheck-scoped, so
          // every DebugStateViewModel reads through one RoomDebugStateRepository, one
          // AndroidDebugRuntimeStatus and one AndroidDebugPeerActions.
          return (T) new DebugStateViewModel(singletonCImpl.bindDebugStateRepositoryProvider.get(), singletonCImpl.bindDebugRuntimeStatusProvider.get(), singletonCImpl.androidDebugPeerActionsProvider.get(), singletonCImpl.provideClockProvider.get());

          case 3: // com.altalin.ui.family.FamilyViewModel 
          // Gets the shared GossipFanoutImpl, the same instance given to SyncPayloadWorker and
          // VerifiedPeerPersister. It also gets the shared EntitlementRepositoryImpl and a new
          // WorkManagerSyncTrigger.
          return (T) new FamilyViewModel(singletonCImpl.bindPeerRepositoryProvider.get(), singletonCImpl.groupRepositoryImplProvider.get(), singletonCImpl.entitlementRepositoryImplProvider.get(), singletonCImpl.workManagerSyncTrigger(), singletonCImpl.gossipFanoutImplProvider.get(), singletonCImpl.provideClockProvider.get());

          case 4: // com.altalin.ui.family.InviteViewModel 
          // Receives the singleton IdentityKeyManager, the same object used by relay, pairing,
          // receive and send code.
          return (T) new InviteViewModel(singletonCImpl.bindInviteRepositoryProvider.get(), singletonCImpl.bindPeerRepositoryProvider.get(), singletonCImpl.identityKeyManagerProvider.get(), singletonCImpl.firebaseAnalyticsLoggerProvider.get());

          case 5: // com.altalin.ui.media.MediaGalleryViewModel 
          // The only view model given the media scan trigger. It takes thirteen arguments,
          // including its own use case and failure reporter built at this call.
          return (T) new MediaGalleryViewModel(singletonCImpl.bindMediaLibraryProvider.get(), singletonCImpl.bindPickedMediaImporterProvider.get(), singletonCImpl.bindAlbumRepositoryProvider.get(), singletonCImpl.bindPeerRepositoryProvider.get(), singletonCImpl.groupRepositoryImplProvider.get(), viewModelCImpl.shareMediaIntoAlbumUseCase(), singletonCImpl.bindMediaScanTriggerProvider.get(), singletonCImpl.bindMediaDownloaderProvider.get(), singletonCImpl.originalRequestDao(), singletonCImpl.workManagerOriginalFetchTrigger(), viewModelCImpl.transferFailureReporter(), singletonCImpl.provideClockProvider.get(), singletonCImpl.firebaseAnalyticsLoggerProvider.get());

          case 6: // com.altalin.ui.family.PairingViewModel 
          // Needs only the PairingServiceImpl singleton and the analytics logger; every other
          // pairing dependency is reached through that service.
          return (T) new PairingViewModel(singletonCImpl.pairingServiceImplProvider.get(), singletonCImpl.firebaseAnalyticsLoggerProvider.get());

          // Reached only if the constructor was given an id outside 0 to 6. The bad id becomes the
          // error's detail message.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Adds a single binding, the ActivityRetainedLifecycle, and hands out activity component
  // builders. Every component below it keeps a reference back here.
  private static final class ActivityRetainedCImpl extends AltaLinApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck makes the lifecycle one object for this retained component, so repeated
      // getActivityRetainedLifecycle calls return the same instance.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Goes through the cached provider; the first call builds the lifecycle and later calls return
     * it.
     */
    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * A one-case dispatcher for this component's only binding. Any id other than 0 throws
     * AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Injects services by writing fields through each service's MembersInjector class. The Service
  // object passed to the constructor is not stored.
  private static final class ServiceCImpl extends AltaLinApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    /**
     * The three public inject methods each forward to a private helper that performs the field
     * writes and returns the instance.
     */
    @Override
    public void injectAltaLinMessagingService(AltaLinMessagingService altaLinMessagingService) {
      injectAltaLinMessagingService2(altaLinMessagingService);
    }

    @Override
    public void injectMediaReceiverService(MediaReceiverService mediaReceiverService) {
      injectMediaReceiverService2(mediaReceiverService);
    }

    @Override
    public void injectRelayPresenceService(RelayPresenceService relayPresenceService) {
      injectRelayPresenceService2(relayPresenceService);
    }

    /**
     * Creates a new advertiser for each MediaReceiverService injection. It is built on the
     * application context rather than the service's own context.
     */
    private NsdReceiverAdvertiser nsdReceiverAdvertiser() {
      return new NsdReceiverAdvertiser(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));
    }

    /**
     * Sets two members. One is a newly built FcmTokenSynchronizer. The other is the shared
     * RelayPresenceManager, which also goes to RelayPresenceService, the application and
     * RelayWakeWorker.
     */
    private AltaLinMessagingService injectAltaLinMessagingService2(
        AltaLinMessagingService instance) {
      AltaLinMessagingService_MembersInjector.injectTokenSynchronizer(instance, singletonCImpl.fcmTokenSynchronizer());
      AltaLinMessagingService_MembersInjector.injectRelayPresenceManager(instance, singletonCImpl.relayPresenceManagerProvider.get());
      return instance;
    }

    /**
     * Each injection builds a new MediaReceiveSession, separate from the one
     * RelayReceiveCoordinator received when it was first built. Both sessions sit over the same
     * shared stores and the same IncomingReceiveTracker. The identity manager and FgsBudgetTracker
     * are singletons.
     */
    private MediaReceiverService injectMediaReceiverService2(MediaReceiverService instance) {
      MediaReceiverService_MembersInjector.injectReceiveSession(instance, singletonCImpl.mediaReceiveSession());
      MediaReceiverService_MembersInjector.injectIdentity(instance, singletonCImpl.identityKeyManagerProvider.get());
      MediaReceiverService_MembersInjector.injectAdvertiser(instance, nsdReceiverAdvertiser());
      MediaReceiverService_MembersInjector.injectFgsBudgetTracker(instance, singletonCImpl.fgsBudgetTrackerProvider.get());
      return instance;
    }

    /**
     * Passes the same RelayClient and RelayReceiveCoordinator instances that RelayPresenceManager
     * was constructed from, so the service and the manager work on one RelayClient object.
     */
    private RelayPresenceService injectRelayPresenceService2(RelayPresenceService instance) {
      RelayPresenceService_MembersInjector.injectRelayClient(instance, singletonCImpl.relayClientProvider.get());
      RelayPresenceService_MembersInjector.injectReceiveCoordinator(instance, singletonCImpl.relayReceiveCoordinatorProvider.get());
      RelayPresenceService_MembersInjector.injectRelayPresenceManager(instance, singletonCImpl.relayPresenceManagerProvider.get());
      RelayPresenceService_MembersInjector.injectFgsBudgetTracker(instance, singletonCImpl.fgsBudgetTrackerProvider.get());
      return instance;
    }
  }

  // Owns every singleton-level binding. Concrete-class fields assigned a bare SwitchingProvider,
  // such as mediaStoreDataSourceImplProvider, build on each get. The matching bind… fields wrap
  // them in DoubleCheck, and the rest of the graph reads those, so each interface resolves to one
  // shared implementation.
  private static final class SingletonCImpl extends AltaLinApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    /**
     * Passed to every SwitchingProvider so each case can reach the other providers and helpers of
     * this component.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * DoubleCheck-scoped. Every DAO helper below calls get() on it, so all DAOs come from one
     * AltaLinDatabase instance.
     */
    private Provider<AltaLinDatabase> provideAltaLinDatabaseProvider;

    private Provider<MediaStoreDataSourceImpl> mediaStoreDataSourceImplProvider;

    private Provider<MediaStoreDataSource> bindMediaStoreDataSourceProvider;

    private Provider<SharedPrefsScanStateStore> sharedPrefsScanStateStoreProvider;

    private Provider<ScanStateStore> bindScanStateStoreProvider;

    private Provider<ContentResolverAssetSource> contentResolverAssetSourceProvider;

    private Provider<AssetSource> bindAssetSourceProvider;

    private Provider<FileThumbnailStore> fileThumbnailStoreProvider;

    private Provider<ThumbnailStore> bindThumbnailStoreProvider;

    /**
     * One Clock from AppModule, shared by every class here that takes a Clock, so all of them read
     * time from the same source.
     */
    private Provider<Clock> provideClockProvider;

    /**
     * Worker assisted factories use SingleCheck instead of DoubleCheck. The factory is cached
     * after the first get, but without locking, so simultaneous first lookups may each build one.
     * The anonymous factories have no fields, so such a duplicate differs from the cached factory
     * only by identity.
     */
    private Provider<MediaScanWorker_AssistedFactory> mediaScanWorker_AssistedFactoryProvider;

    private Provider<NsdPeerLocator> nsdPeerLocatorProvider;

    private Provider<PeerLocator> bindPeerLocatorProvider;

    private Provider<LanChannelOpener> lanChannelOpenerProvider;

    private Provider<HttpClient> provideRelayHttpClientProvider;

    private Provider<RelayConfig> provideRelayConfigProvider;

    private Provider<LazySodium> provideLazySodiumProvider;

    private Provider<EncryptedFileIdentityKeyStore> encryptedFileIdentityKeyStoreProvider;

    private Provider<IdentityKeyStore> bindIdentityKeyStoreProvider;

    private Provider<IdentityKeyManager> identityKeyManagerProvider;

    private Provider<RelayChannelOpener> relayChannelOpenerProvider;

    private Provider<KtorPeerOriginalRequester> ktorPeerOriginalRequesterProvider;

    private Provider<RealOriginalFetcher> realOriginalFetcherProvider;

    private Provider<OriginalFetcher> bindOriginalFetcherProvider;

    private Provider<OriginalFetchWorker_AssistedFactory> originalFetchWorker_AssistedFactoryProvider;

    private Provider<ReceiverStartWorker_AssistedFactory> receiverStartWorker_AssistedFactoryProvider;

    private Provider<RelayWakeWorker_AssistedFactory> relayWakeWorker_AssistedFactoryProvider;

    private Provider<SyncPayloadWorker_AssistedFactory> syncPayloadWorker_AssistedFactoryProvider;

    private Provider<RelayClient> relayClientProvider;

    private Provider<RoomPeerLookup> roomPeerLookupProvider;

    private Provider<PeerLookup> bindPeerLookupProvider;

    private Provider<CacheFileStagingFactory> cacheFileStagingFactoryProvider;

    private Provider<StagingFactory> bindStagingFactoryProvider;

    private Provider<MediaStoreWriterImpl> mediaStoreWriterImplProvider;

    private Provider<MediaStoreWriter> bindMediaStoreWriterProvider;

    private Provider<SyncNotificationManager> syncNotificationManagerProvider;

    private Provider<RoomReceivedMediaIndexer> roomReceivedMediaIndexerProvider;

    private Provider<ReceivedMediaIndexer> bindReceivedMediaIndexerProvider;

    private Provider<SyncTriggerPullRequestHandler> syncTriggerPullRequestHandlerProvider;

    private Provider<PullRequestHandler> bindPullRequestHandlerProvider;

    private Provider<SyncTriggerOriginalRequestHandler> syncTriggerOriginalRequestHandlerProvider;

    private Provider<OriginalRequestHandler> bindOriginalRequestHandlerProvider;

    private Provider<PairingRepositoryImpl> pairingRepositoryImplProvider;

    private Provider<PairingRepository> bindPairingRepositoryProvider;

    private Provider<RoomAlbumInterestFilter> roomAlbumInterestFilterProvider;

    private Provider<AlbumInterestFilter> bindAlbumInterestFilterProvider;

    private Provider<IncomingReceiveTracker> incomingReceiveTrackerProvider;

    private Provider<RoomAlbumCatalogProvider> roomAlbumCatalogProvider;

    private Provider<AlbumCatalogProvider> bindAlbumCatalogProvider;

    private Provider<RoomAlbumCatalogReconciler> roomAlbumCatalogReconcilerProvider;

    private Provider<RoomGroupRosterProvider> roomGroupRosterProvider;

    private Provider<GroupRosterProvider> bindGroupRosterProvider;

    private Provider<RoomGroupRosterReconciler> roomGroupRosterReconcilerProvider;

    private Provider<GroupRosterReconciler> bindGroupRosterReconcilerProvider;

    private Provider<PairingSessionRegistry> pairingSessionRegistryProvider;

    private Provider<PeerRepositoryImpl> peerRepositoryImplProvider;

    private Provider<PeerRepository> bindPeerRepositoryProvider;

    private Provider<KtorMediaSender> ktorMediaSenderProvider;

    private Provider<GossipFanoutImpl> gossipFanoutImplProvider;

    private Provider<FamilyJoinNotificationManager> familyJoinNotificationManagerProvider;

    private Provider<GroupRepositoryImpl> groupRepositoryImplProvider;

    private Provider<InviteSessionHandlerImpl> inviteSessionHandlerImplProvider;

    private Provider<RelayReceiveCoordinator> relayReceiveCoordinatorProvider;

    private Provider<PeerPresenceResumer> peerPresenceResumerProvider;

    private Provider<RelayPresenceManager> relayPresenceManagerProvider;

    private Provider<BitmapThumbnailGenerator> bitmapThumbnailGeneratorProvider;

    private Provider<ThumbnailGenerator> bindThumbnailGeneratorProvider;

    private Provider<SyncExecutionLock> syncExecutionLockProvider;

    private Provider<AlbumRepositoryImpl> albumRepositoryImplProvider;

    private Provider<AlbumRepository> bindAlbumRepositoryProvider;

    private Provider<KtorMediaPuller> ktorMediaPullerProvider;

    private Provider<SharedPrefsFcmTokenStore> sharedPrefsFcmTokenStoreProvider;

    private Provider<FcmTokenStore> bindFcmTokenStoreProvider;

    private Provider<WifiConnectivityMonitor> wifiConnectivityMonitorProvider;

    private Provider<CrashContextReporter> crashContextReporterProvider;

    private Provider<PlayBillingGateway> playBillingGatewayProvider;

    private Provider<SharedPrefsEntitlementStore> sharedPrefsEntitlementStoreProvider;

    private Provider<EntitlementStore> bindEntitlementStoreProvider;

    private Provider<FirebaseRemoteConfigGateway> firebaseRemoteConfigGatewayProvider;

    private Provider<RemoteConfigGateway> bindRemoteConfigGatewayProvider;

    private Provider<FeatureFlagsImpl> featureFlagsImplProvider;

    private Provider<EntitlementRepositoryImpl> entitlementRepositoryImplProvider;

    private Provider<FgsBudgetTracker> fgsBudgetTrackerProvider;

    private Provider<MediaRepository> mediaRepositoryProvider;

    private Provider<MediaLibrary> bindMediaLibraryProvider;

    private Provider<PickedUriReaderImpl> pickedUriReaderImplProvider;

    private Provider<PickedUriReader> bindPickedUriReaderProvider;

    private Provider<PickedMediaImporterImpl> pickedMediaImporterImplProvider;

    private Provider<PickedMediaImporter> bindPickedMediaImporterProvider;

    private Provider<MediaDownloaderImpl> mediaDownloaderImplProvider;

    private Provider<MediaDownloader> bindMediaDownloaderProvider;

    private Provider<FirebaseAnalyticsLogger> firebaseAnalyticsLoggerProvider;

    private Provider<RoomDebugStateRepository> roomDebugStateRepositoryProvider;

    private Provider<DebugStateRepository> bindDebugStateRepositoryProvider;

    private Provider<AndroidDebugRuntimeStatus> androidDebugRuntimeStatusProvider;

    private Provider<DebugRuntimeStatus> bindDebugRuntimeStatusProvider;

    private Provider<AndroidDebugPeerActions> androidDebugPeerActionsProvider;

    private Provider<InviteRepositoryImpl> inviteRepositoryImplProvider;

    private Provider<InviteRepository> bindInviteRepositoryProvider;

    private Provider<WorkManagerMediaScanTrigger> workManagerMediaScanTriggerProvider;

    private Provider<MediaScanTrigger> bindMediaScanTriggerProvider;

    private Provider<LanAddressProvider> lanAddressProvider;

    private Provider<AndroidRelayPresenceController> androidRelayPresenceControllerProvider;

    private Provider<KtorLanPairingConnector> ktorLanPairingConnectorProvider;

    private Provider<PairingServiceImpl> pairingServiceImplProvider;

    /**
     * applicationContextModule is assigned before the initialize calls; SwitchingProvider cases
     * read it only at get() time. Order among the initialize calls matters because each bind…
     * wrapper captures a concrete provider that must already be assigned. The wrapper around
     * workManagerMediaScanTriggerProvider sits in initialize5 while its source is set in
     * initialize4, so those two calls must keep this order.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);
      initialize4(applicationContextModuleParam);
      initialize5(applicationContextModuleParam);

    }

    /**
     * DAO helpers cache nothing here. Each call asks the shared database for the DAO again, and
     * callers keep whatever reference they receive.
     */
    private MediaItemDao mediaItemDao() {
      return DatabaseModule_ProvideMediaItemDaoFactory.provideMediaItemDao(provideAltaLinDatabaseProvider.get());
    }

    private OriginalRequestDao originalRequestDao() {
      return DatabaseModule_ProvideOriginalRequestDaoFactory.provideOriginalRequestDao(provideAltaLinDatabaseProvider.get());
    }

    /**
     * Builds a new MediaRepository on every call. MediaScanWorker uses this helper, so each scan
     * worker gets its own repository, separate from the instance that bindMediaLibraryProvider
     * shares with view models and PickedMediaImporterImpl. Both are constructed from the same
     * arguments.
     */
    private MediaRepository mediaRepository() {
      return new MediaRepository(provideAltaLinDatabaseProvider.get(), mediaItemDao(), originalRequestDao(), bindMediaStoreDataSourceProvider.get(), bindScanStateStoreProvider.get(), mediaContentHasher(), bindThumbnailStoreProvider.get(), provideClockProvider.get());
    }

    /**
     * A new hasher per call, each reading through the one shared AssetSource. MediaRepository,
     * PickedMediaImporterImpl and RealSyncPayloadAssembler each receive their own.
     */
    private MediaContentHasher mediaContentHasher() {
      return new MediaContentHasher(bindAssetSourceProvider.get());
    }

    private PeerDao peerDao() {
      return DatabaseModule_ProvidePeerDaoFactory.providePeerDao(provideAltaLinDatabaseProvider.get());
    }

    /**
     * A new trigger per call on the application context. Many constructors, workers, view models
     * and the application each receive a separate WorkManagerSyncTrigger object.
     */
    private WorkManagerSyncTrigger workManagerSyncTrigger() {
      return new WorkManagerSyncTrigger(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * A new authenticator per call that combines the shared IdentityKeyManager with a new
     * SealedBoxOpener. RelayClient, RelayChannelOpener and RelayReceiveCoordinator each get one.
     */
    private RelayAuthenticator relayAuthenticator() {
      return new RelayAuthenticator(identityKeyManagerProvider.get(), sealedBoxOpener());
    }

    /**
     * SealedBoxOpener, CryptoBoxSealer and PairingHandshake are rebuilt on every call, but all of
     * them wrap the one DoubleCheck-scoped LazySodium.
     */
    private SealedBoxOpener sealedBoxOpener() {
      return new SealedBoxOpener(provideLazySodiumProvider.get());
    }

    /**
     * Not scoped, but called only while building KtorPeerOriginalRequester, which DoubleCheck
     * builds once, so a single request session exists in practice.
     */
    private MediaOriginalRequestSession mediaOriginalRequestSession() {
      return new MediaOriginalRequestSession(cryptoBoxSealer());
    }

    private RoomExhaustedPeerFingerprintsProvider roomExhaustedPeerFingerprintsProvider() {
      return new RoomExhaustedPeerFingerprintsProvider(mediaTransferDao());
    }

    /**
     * Builds a new session on each call, with a new CryptoBoxSealer and sync trigger; the other
     * fourteen arguments are shared singletons. MediaReceiverService injection and
     * RelayReceiveCoordinator construction both call it. The two end up with separate sessions
     * over the same stores and the same IncomingReceiveTracker.
     */
    private MediaReceiveSession mediaReceiveSession() {
      return new MediaReceiveSession(cryptoBoxSealer(), bindPeerLookupProvider.get(), bindStagingFactoryProvider.get(), bindMediaStoreWriterProvider.get(), bindReceivedMediaIndexerProvider.get(), bindPullRequestHandlerProvider.get(), bindThumbnailStoreProvider.get(), bindOriginalRequestHandlerProvider.get(), bindPairingRepositoryProvider.get(), workManagerSyncTrigger(), bindAlbumInterestFilterProvider.get(), incomingReceiveTrackerProvider.get(), bindAlbumCatalogProvider.get(), roomAlbumCatalogReconcilerProvider.get(), bindGroupRosterProvider.get(), bindGroupRosterReconcilerProvider.get());
    }

    /**
     * New per call over the shared LazySodium. The receive, send, pull and original-request
     * sessions each hold their own sealer.
     */
    private CryptoBoxSealer cryptoBoxSealer() {
      return new CryptoBoxSealer(provideLazySodiumProvider.get());
    }

    private AlbumDao albumDao() {
      return DatabaseModule_ProvideAlbumDaoFactory.provideAlbumDao(provideAltaLinDatabaseProvider.get());
    }

    private AlbumMediaCrossRefDao albumMediaCrossRefDao() {
      return DatabaseModule_ProvideAlbumMediaCrossRefDaoFactory.provideAlbumMediaCrossRefDao(provideAltaLinDatabaseProvider.get());
    }

    private MediaTransferDao mediaTransferDao() {
      return DatabaseModule_ProvideMediaTransferDaoFactory.provideMediaTransferDao(provideAltaLinDatabaseProvider.get());
    }

    private RemovedPeerDao removedPeerDao() {
      return DatabaseModule_ProvideRemovedPeerDaoFactory.provideRemovedPeerDao(provideAltaLinDatabaseProvider.get());
    }

    private PeerGroupCrossRefDao peerGroupCrossRefDao() {
      return DatabaseModule_ProvidePeerGroupCrossRefDaoFactory.providePeerGroupCrossRefDao(provideAltaLinDatabaseProvider.get());
    }

    private GroupDao groupDao() {
      return DatabaseModule_ProvideGroupDaoFactory.provideGroupDao(provideAltaLinDatabaseProvider.get());
    }

    private GroupMemberRemovalDao groupMemberRemovalDao() {
      return DatabaseModule_ProvideGroupMemberRemovalDaoFactory.provideGroupMemberRemovalDao(provideAltaLinDatabaseProvider.get());
    }

    /**
     * A new resolver per call over the shared database, GroupDao and Clock. Several repositories,
     * the received-media indexer and the pairing and invite handlers each hold their own.
     */
    private DefaultGroupResolver defaultGroupResolver() {
      return new DefaultGroupResolver(provideAltaLinDatabaseProvider.get(), groupDao(), provideClockProvider.get());
    }

    /**
     * A new recomputer per call. A SyncPayloadWorker receives one directly and another inside its
     * SyncTransferProcessor, so a single worker holds two recomputers over the same DAOs.
     */
    private SyncStatusRecomputer syncStatusRecomputer() {
      return new SyncStatusRecomputer(mediaItemDao(), mediaTransferDao(), provideClockProvider.get());
    }

    /**
     * A new handshake per call. InviteSessionHandlerImpl and PairingServiceImpl each receive their
     * own over the one LazySodium.
     */
    private PairingHandshake pairingHandshake() {
      return new PairingHandshake(provideLazySodiumProvider.get());
    }

    private InviteDao inviteDao() {
      return DatabaseModule_ProvideInviteDaoFactory.provideInviteDao(provideAltaLinDatabaseProvider.get());
    }

    /**
     * Not scoped, but called only from the KtorMediaSender case, which DoubleCheck builds once.
     * One send session therefore serves every send, including gossip fan-out.
     */
    private MediaSendSession mediaSendSession() {
      return new MediaSendSession(cryptoBoxSealer(), bindAssetSourceProvider.get(), bindPairingRepositoryProvider.get(), workManagerSyncTrigger(), bindAlbumCatalogProvider.get(), roomAlbumCatalogReconcilerProvider.get(), bindPeerLookupProvider.get(), bindGroupRosterProvider.get(), bindGroupRosterReconcilerProvider.get());
    }

    /**
     * Each caller gets its own persister. InviteSessionHandlerImpl and PairingServiceImpl both
     * take one, and both share the pairing repository and GossipFanoutImpl underneath.
     */
    private VerifiedPeerPersister verifiedPeerPersister() {
      return new VerifiedPeerPersister(bindPairingRepositoryProvider.get(), workManagerSyncTrigger(), gossipFanoutImplProvider.get());
    }

    /**
     * A new processor per SyncPayloadWorker, built with a fresh payload assembler and recomputer.
     * The KtorMediaSender is shared, so every worker sends through one sender instance.
     */
    private SyncTransferProcessor syncTransferProcessor() {
      return new SyncTransferProcessor(mediaTransferDao(), realSyncPayloadAssembler(), ktorMediaSenderProvider.get(), peerDao(), mediaItemDao(), syncStatusRecomputer());
    }

    /**
     * New per call, with its own hasher; the thumbnail generator and thumbnail store are the
     * shared bound instances.
     */
    private RealSyncPayloadAssembler realSyncPayloadAssembler() {
      return new RealSyncPayloadAssembler(mediaContentHasher(), bindThumbnailGeneratorProvider.get(), bindThumbnailStoreProvider.get());
    }

    /**
     * Pairs the shared album repository with the shared KtorMediaPuller; each SyncPayloadWorker
     * receives a new requester.
     */
    private AlbumRefreshRequester albumRefreshRequester() {
      return new AlbumRefreshRequester(bindAlbumRepositoryProvider.get(), ktorMediaPullerProvider.get());
    }

    /**
     * Like the send session, it is called only from a DoubleCheck case (KtorMediaPuller), so one
     * pull session exists in practice.
     */
    private MediaPullSession mediaPullSession() {
      return new MediaPullSession(cryptoBoxSealer());
    }

    /**
     * Wiring takes two shapes. Direct bindings wrap a SwitchingProvider in DoubleCheck on the same
     * line. Interface bindings first store an unscoped SwitchingProvider for the concrete class,
     * then wrap that field in DoubleCheck. The concrete field must be assigned first, because
     * DoubleCheck.provider captures the reference it is handed.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // For example, the first provideAltaLinDatabaseProvider.get() runs case 1 once and caches
      // the database. Every later call from any DAO helper returns that same object.
      this.provideAltaLinDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<AltaLinDatabase>(singletonCImpl, 1));
      this.mediaStoreDataSourceImplProvider = new SwitchingProvider<>(singletonCImpl, 2);
      // The raw cast lets a Provider<MediaStoreDataSourceImpl> serve as the
      // Provider<MediaStoreDataSource>; the same pattern repeats for every bind… field below.
      this.bindMediaStoreDataSourceProvider = DoubleCheck.provider((Provider) mediaStoreDataSourceImplProvider);
      this.sharedPrefsScanStateStoreProvider = new SwitchingProvider<>(singletonCImpl, 3);
      this.bindScanStateStoreProvider = DoubleCheck.provider((Provider) sharedPrefsScanStateStoreProvider);
      this.contentResolverAssetSourceProvider = new SwitchingProvider<>(singletonCImpl, 4);
      this.bindAssetSourceProvider = DoubleCheck.provider((Provider) contentResolverAssetSourceProvider);
      this.fileThumbnailStoreProvider = new SwitchingProvider<>(singletonCImpl, 5);
      this.bindThumbnailStoreProvider = DoubleCheck.provider((Provider) fileThumbnailStoreProvider);
      this.provideClockProvider = DoubleCheck.provider(new SwitchingProvider<Clock>(singletonCImpl, 6));
      // Ids do not follow field order; id 0 is this factory while the database is id 1. The number
      // here and the case label in SwitchingProvider.get must change together.
      this.mediaScanWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<MediaScanWorker_AssistedFactory>(singletonCImpl, 0));
      this.nsdPeerLocatorProvider = new SwitchingProvider<>(singletonCImpl, 11);
      this.bindPeerLocatorProvider = DoubleCheck.provider((Provider) nsdPeerLocatorProvider);
      // LanChannelOpener reads bindPeerLocatorProvider only when its case runs, so it gets the
      // shared NsdPeerLocator even though that wrapper is assigned on the line above.
      this.lanChannelOpenerProvider = DoubleCheck.provider(new SwitchingProvider<LanChannelOpener>(singletonCImpl, 10));
      this.provideRelayHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<HttpClient>(singletonCImpl, 13));
      this.provideRelayConfigProvider = DoubleCheck.provider(new SwitchingProvider<RelayConfig>(singletonCImpl, 14));
      this.provideLazySodiumProvider = DoubleCheck.provider(new SwitchingProvider<LazySodium>(singletonCImpl, 16));
      this.encryptedFileIdentityKeyStoreProvider = new SwitchingProvider<>(singletonCImpl, 17);
      this.bindIdentityKeyStoreProvider = DoubleCheck.provider((Provider) encryptedFileIdentityKeyStoreProvider);
      // One key manager for the whole graph, built on first use from the shared LazySodium and the
      // EncryptedFileIdentityKeyStore bound through bindIdentityKeyStoreProvider.
      this.identityKeyManagerProvider = DoubleCheck.provider(new SwitchingProvider<IdentityKeyManager>(singletonCImpl, 15));
      this.relayChannelOpenerProvider = DoubleCheck.provider(new SwitchingProvider<RelayChannelOpener>(singletonCImpl, 12));
      this.ktorPeerOriginalRequesterProvider = DoubleCheck.provider(new SwitchingProvider<KtorPeerOriginalRequester>(singletonCImpl, 9));
      this.realOriginalFetcherProvider = new SwitchingProvider<>(singletonCImpl, 8);
      this.bindOriginalFetcherProvider = DoubleCheck.provider((Provider) realOriginalFetcherProvider);
      // The OriginalFetchWorker factory reads bindOriginalFetcherProvider only inside create(), so
      // each worker gets the one RealOriginalFetcher.
      this.originalFetchWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<OriginalFetchWorker_AssistedFactory>(singletonCImpl, 7));
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      // ReceiverStartWorker's factory is cached like the other worker factories even though its
      // create() needs no singleton.
      this.receiverStartWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<ReceiverStartWorker_AssistedFactory>(singletonCImpl, 18));
      // DoubleCheck-scoped. RelayPresenceManager, RelayReceiveCoordinator, PeerPresenceResumer,
      // FcmTokenSynchronizer, AndroidRelayPresenceController, AndroidDebugRuntimeStatus and
      // RelayPresenceService all receive this same instance.
      this.relayClientProvider = DoubleCheck.provider(new SwitchingProvider<RelayClient>(singletonCImpl, 21));
      this.roomPeerLookupProvider = new SwitchingProvider<>(singletonCImpl, 23);
      this.bindPeerLookupProvider = DoubleCheck.provider((Provider) roomPeerLookupProvider);
      this.cacheFileStagingFactoryProvider = new SwitchingProvider<>(singletonCImpl, 24);
      this.bindStagingFactoryProvider = DoubleCheck.provider((Provider) cacheFileStagingFactoryProvider);
      this.mediaStoreWriterImplProvider = new SwitchingProvider<>(singletonCImpl, 25);
      this.bindMediaStoreWriterProvider = DoubleCheck.provider((Provider) mediaStoreWriterImplProvider);
      this.syncNotificationManagerProvider = DoubleCheck.provider(new SwitchingProvider<SyncNotificationManager>(singletonCImpl, 27));
      this.roomReceivedMediaIndexerProvider = new SwitchingProvider<>(singletonCImpl, 26);
      this.bindReceivedMediaIndexerProvider = DoubleCheck.provider((Provider) roomReceivedMediaIndexerProvider);
      this.syncTriggerPullRequestHandlerProvider = new SwitchingProvider<>(singletonCImpl, 28);
      this.bindPullRequestHandlerProvider = DoubleCheck.provider((Provider) syncTriggerPullRequestHandlerProvider);
      this.syncTriggerOriginalRequestHandlerProvider = new SwitchingProvider<>(singletonCImpl, 29);
      this.bindOriginalRequestHandlerProvider = DoubleCheck.provider((Provider) syncTriggerOriginalRequestHandlerProvider);
      this.pairingRepositoryImplProvider = new SwitchingProvider<>(singletonCImpl, 30);
      this.bindPairingRepositoryProvider = DoubleCheck.provider((Provider) pairingRepositoryImplProvider);
      this.roomAlbumInterestFilterProvider = new SwitchingProvider<>(singletonCImpl, 31);
      this.bindAlbumInterestFilterProvider = DoubleCheck.provider((Provider) roomAlbumInterestFilterProvider);
      // Bound without an interface, directly as a DoubleCheck singleton. AlbumDetailViewModel
      // therefore receives the same tracker instance as every MediaReceiveSession.
      this.incomingReceiveTrackerProvider = DoubleCheck.provider(new SwitchingProvider<IncomingReceiveTracker>(singletonCImpl, 32));
      this.roomAlbumCatalogProvider = new SwitchingProvider<>(singletonCImpl, 33);
      this.bindAlbumCatalogProvider = DoubleCheck.provider((Provider) roomAlbumCatalogProvider);
      // A scoped reconciler shared by every receive and send session, even though the sessions
      // themselves are built per call.
      this.roomAlbumCatalogReconcilerProvider = DoubleCheck.provider(new SwitchingProvider<RoomAlbumCatalogReconciler>(singletonCImpl, 34));
      this.roomGroupRosterProvider = new SwitchingProvider<>(singletonCImpl, 35);
      this.bindGroupRosterProvider = DoubleCheck.provider((Provider) roomGroupRosterProvider);
    }

    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      this.roomGroupRosterReconcilerProvider = new SwitchingProvider<>(singletonCImpl, 36);
      this.bindGroupRosterReconcilerProvider = DoubleCheck.provider((Provider) roomGroupRosterReconcilerProvider);
      // PairingServiceImpl and RelayReceiveCoordinator both receive this one registry instance.
      this.pairingSessionRegistryProvider = DoubleCheck.provider(new SwitchingProvider<PairingSessionRegistry>(singletonCImpl, 37));
      this.peerRepositoryImplProvider = new SwitchingProvider<>(singletonCImpl, 39);
      this.bindPeerRepositoryProvider = DoubleCheck.provider((Provider) peerRepositoryImplProvider);
      this.ktorMediaSenderProvider = DoubleCheck.provider(new SwitchingProvider<KtorMediaSender>(singletonCImpl, 41));
      // GossipFanoutImpl depends on ktorMediaSenderProvider, which is assigned just above. That
      // ordering is not required, since SwitchingProvider reads fields only at get(); only the
      // bind… wrappers need their source assigned first.
      this.gossipFanoutImplProvider = DoubleCheck.provider(new SwitchingProvider<GossipFanoutImpl>(singletonCImpl, 40));
      this.familyJoinNotificationManagerProvider = DoubleCheck.provider(new SwitchingProvider<FamilyJoinNotificationManager>(singletonCImpl, 42));
      this.groupRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<GroupRepositoryImpl>(singletonCImpl, 43));
      this.inviteSessionHandlerImplProvider = DoubleCheck.provider(new SwitchingProvider<InviteSessionHandlerImpl>(singletonCImpl, 38));
      this.relayReceiveCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<RelayReceiveCoordinator>(singletonCImpl, 22));
      this.peerPresenceResumerProvider = DoubleCheck.provider(new SwitchingProvider<PeerPresenceResumer>(singletonCImpl, 44));
      // RelayPresenceManager (id 20) uses the client, receive coordinator and presence resumer.
      // None of those takes RelayPresenceManager as a constructor argument, so building it cannot
      // loop back into itself.
      this.relayPresenceManagerProvider = DoubleCheck.provider(new SwitchingProvider<RelayPresenceManager>(singletonCImpl, 20));
      this.relayWakeWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<RelayWakeWorker_AssistedFactory>(singletonCImpl, 19));
      this.bitmapThumbnailGeneratorProvider = new SwitchingProvider<>(singletonCImpl, 46);
      this.bindThumbnailGeneratorProvider = DoubleCheck.provider((Provider) bitmapThumbnailGeneratorProvider);
      this.syncExecutionLockProvider = DoubleCheck.provider(new SwitchingProvider<SyncExecutionLock>(singletonCImpl, 47));
      this.albumRepositoryImplProvider = new SwitchingProvider<>(singletonCImpl, 48);
      this.bindAlbumRepositoryProvider = DoubleCheck.provider((Provider) albumRepositoryImplProvider);
      this.ktorMediaPullerProvider = DoubleCheck.provider(new SwitchingProvider<KtorMediaPuller>(singletonCImpl, 49));
      // Assigned after syncExecutionLockProvider and ktorMediaPullerProvider, which its create()
      // reads through helper methods at worker creation.
      this.syncPayloadWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<SyncPayloadWorker_AssistedFactory>(singletonCImpl, 45));
      this.sharedPrefsFcmTokenStoreProvider = new SwitchingProvider<>(singletonCImpl, 50);
      this.bindFcmTokenStoreProvider = DoubleCheck.provider((Provider) sharedPrefsFcmTokenStoreProvider);
      this.wifiConnectivityMonitorProvider = DoubleCheck.provider(new SwitchingProvider<WifiConnectivityMonitor>(singletonCImpl, 51));
      this.crashContextReporterProvider = DoubleCheck.provider(new SwitchingProvider<CrashContextReporter>(singletonCImpl, 52));
    }

    @SuppressWarnings("unchecked")
    private void initialize4(final ApplicationContextModule applicationContextModuleParam) {
      // EntitlementRepositoryImpl (id 53) combines this billing gateway with the bound entitlement
      // store and FeatureFlagsImpl. The application receives that same FeatureFlagsImpl instance.
      this.playBillingGatewayProvider = DoubleCheck.provider(new SwitchingProvider<PlayBillingGateway>(singletonCImpl, 54));
      this.sharedPrefsEntitlementStoreProvider = new SwitchingProvider<>(singletonCImpl, 55);
      this.bindEntitlementStoreProvider = DoubleCheck.provider((Provider) sharedPrefsEntitlementStoreProvider);
      this.firebaseRemoteConfigGatewayProvider = new SwitchingProvider<>(singletonCImpl, 57);
      this.bindRemoteConfigGatewayProvider = DoubleCheck.provider((Provider) firebaseRemoteConfigGatewayProvider);
      // FeatureFlagsImpl reads through bindRemoteConfigGatewayProvider, assigned on the line
      // above, which wraps the FirebaseRemoteConfigGateway case.
      this.featureFlagsImplProvider = DoubleCheck.provider(new SwitchingProvider<FeatureFlagsImpl>(singletonCImpl, 56));
      this.entitlementRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<EntitlementRepositoryImpl>(singletonCImpl, 53));
      this.fgsBudgetTrackerProvider = DoubleCheck.provider(new SwitchingProvider<FgsBudgetTracker>(singletonCImpl, 58));
      this.mediaRepositoryProvider = new SwitchingProvider<>(singletonCImpl, 59);
      // MediaRepository is shared only through the MediaLibrary interface; mediaRepositoryProvider
      // itself stays unscoped.
      this.bindMediaLibraryProvider = DoubleCheck.provider((Provider) mediaRepositoryProvider);
      this.pickedUriReaderImplProvider = new SwitchingProvider<>(singletonCImpl, 61);
      this.bindPickedUriReaderProvider = DoubleCheck.provider((Provider) pickedUriReaderImplProvider);
      this.pickedMediaImporterImplProvider = new SwitchingProvider<>(singletonCImpl, 60);
      this.bindPickedMediaImporterProvider = DoubleCheck.provider((Provider) pickedMediaImporterImplProvider);
      this.mediaDownloaderImplProvider = new SwitchingProvider<>(singletonCImpl, 62);
      this.bindMediaDownloaderProvider = DoubleCheck.provider((Provider) mediaDownloaderImplProvider);
      this.firebaseAnalyticsLoggerProvider = DoubleCheck.provider(new SwitchingProvider<FirebaseAnalyticsLogger>(singletonCImpl, 63));
      this.roomDebugStateRepositoryProvider = new SwitchingProvider<>(singletonCImpl, 64);
      this.bindDebugStateRepositoryProvider = DoubleCheck.provider((Provider) roomDebugStateRepositoryProvider);
      this.androidDebugRuntimeStatusProvider = new SwitchingProvider<>(singletonCImpl, 65);
      this.bindDebugRuntimeStatusProvider = DoubleCheck.provider((Provider) androidDebugRuntimeStatusProvider);
      this.androidDebugPeerActionsProvider = DoubleCheck.provider(new SwitchingProvider<AndroidDebugPeerActions>(singletonCImpl, 66));
      this.inviteRepositoryImplProvider = new SwitchingProvider<>(singletonCImpl, 67);
      this.bindInviteRepositoryProvider = DoubleCheck.provider((Provider) inviteRepositoryImplProvider);
      // This concrete provider is wrapped only in initialize5, so initialize4 must run before
      // initialize5.
      this.workManagerMediaScanTriggerProvider = new SwitchingProvider<>(singletonCImpl, 68);
    }

    @SuppressWarnings("unchecked")
    private void initialize5(final ApplicationContextModule applicationContextModuleParam) {
      // Captures workManagerMediaScanTriggerProvider, which initialize4 assigned, so only
      // MediaGalleryViewModel and any other reader of this field share one trigger.
      this.bindMediaScanTriggerProvider = DoubleCheck.provider((Provider) workManagerMediaScanTriggerProvider);
      this.lanAddressProvider = DoubleCheck.provider(new SwitchingProvider<LanAddressProvider>(singletonCImpl, 70));
      this.androidRelayPresenceControllerProvider = DoubleCheck.provider(new SwitchingProvider<AndroidRelayPresenceController>(singletonCImpl, 71));
      this.ktorLanPairingConnectorProvider = DoubleCheck.provider(new SwitchingProvider<KtorLanPairingConnector>(singletonCImpl, 72));
      // PairingServiceImpl (id 69) pulls in the LAN address provider,
      // AndroidRelayPresenceController and KtorLanPairingConnector assigned just above. One
      // service instance backs every PairingViewModel.
      this.pairingServiceImplProvider = DoubleCheck.provider(new SwitchingProvider<PairingServiceImpl>(singletonCImpl, 69));
    }

    /**
     * Forwards to the private helper that writes the application's eleven injected members.
     */
    @Override
    public void injectAltaLinApplication(AltaLinApplication altaLinApplication) {
      injectAltaLinApplication2(altaLinApplication);
    }

    /**
     * Always returns an empty set, so no value is contributed for this flag.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    /**
     * Exposes the scoped tracker directly, returning the same instance that both services and
     * AndroidDebugRuntimeStatus hold.
     */
    @Override
    public FgsBudgetTracker fgsBudgetTracker() {
      return fgsBudgetTrackerProvider.get();
    }

    /**
     * A new builder per call, each tied to this singleton component.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * A new builder per call; services get nothing beyond singleton bindings.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * A new factory on each call, but built over providers that cache the worker assisted
     * factories.
     */
    private HiltWorkerFactory hiltWorkerFactory() {
      return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(mapOfStringAndProviderOfWorkerAssistedFactoryOf());
    }

    /**
     * Keys must equal each worker's fully qualified class name, because the worker factory looks
     * up assisted factories by the class name a job records. For example, a job for
     * com.altalin.data.sync.RelayWakeWorker maps to relayWakeWorker_AssistedFactoryProvider, id
     * 19. Its create() passes the shared RelayPresenceManager.
     */
    private Map<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>> mapOfStringAndProviderOfWorkerAssistedFactoryOf(
        ) {
      return ImmutableMap.<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>>of("com.altalin.data.media.MediaScanWorker", ((Provider) mediaScanWorker_AssistedFactoryProvider), "com.altalin.data.sync.OriginalFetchWorker", ((Provider) originalFetchWorker_AssistedFactoryProvider), "com.altalin.data.sync.ReceiverStartWorker", ((Provider) receiverStartWorker_AssistedFactoryProvider), "com.altalin.data.sync.RelayWakeWorker", ((Provider) relayWakeWorker_AssistedFactoryProvider), "com.altalin.data.sync.SyncPayloadWorker", ((Provider) syncPayloadWorker_AssistedFactoryProvider));
    }

    /**
     * A new synchronizer per call, each with its own FirebaseFcmTokenProvider and
     * RelayDeviceRegistrar. The application and AltaLinMessagingService each get one, while the
     * token store and RelayClient are shared.
     */
    private FcmTokenSynchronizer fcmTokenSynchronizer() {
      return new FcmTokenSynchronizer(new FirebaseFcmTokenProvider(), bindFcmTokenStoreProvider.get(), relayClientProvider.get(), relayDeviceRegistrar());
    }

    /**
     * A new registrar per call. It shares the relay HTTP client, relay config and identity key
     * manager, and adds its own SealedBoxOpener.
     */
    private RelayDeviceRegistrar relayDeviceRegistrar() {
      return new RelayDeviceRegistrar(provideRelayHttpClientProvider.get(), provideRelayConfigProvider.get(), identityKeyManagerProvider.get(), sealedBoxOpener());
    }

    /**
     * A new trigger per call on the application context, given to OriginalFetch-related view
     * models.
     */
    private WorkManagerOriginalFetchTrigger workManagerOriginalFetchTrigger() {
      return new WorkManagerOriginalFetchTrigger(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Sets eleven members in a fixed order, and each get() may trigger the first construction of a
     * scoped object. Unless something resolved them earlier, this is where the database (through
     * peerDao), the RelayClient, the RelayPresenceManager graph and the billing gateway are first
     * built.
     */
    private AltaLinApplication injectAltaLinApplication2(AltaLinApplication instance) {
      // Wraps the five-entry worker map; WorkManager workers created through this factory get
      // their dependencies from the cases below.
      AltaLinApplication_MembersInjector.injectWorkerFactory(instance, hiltWorkerFactory());
      AltaLinApplication_MembersInjector.injectFcmTokenSynchronizer(instance, fcmTokenSynchronizer());
      AltaLinApplication_MembersInjector.injectSyncNotificationManager(instance, syncNotificationManagerProvider.get());
      AltaLinApplication_MembersInjector.injectPeerDao(instance, peerDao());
      AltaLinApplication_MembersInjector.injectIdentity(instance, identityKeyManagerProvider.get());
      AltaLinApplication_MembersInjector.injectSyncTrigger(instance, workManagerSyncTrigger());
      AltaLinApplication_MembersInjector.injectWifiConnectivityMonitor(instance, wifiConnectivityMonitorProvider.get());
      AltaLinApplication_MembersInjector.injectRelayPresenceManager(instance, relayPresenceManagerProvider.get());
      AltaLinApplication_MembersInjector.injectCrashContextReporter(instance, crashContextReporterProvider.get());
      AltaLinApplication_MembersInjector.injectEntitlementRepository(instance, entitlementRepositoryImplProvider.get());
      AltaLinApplication_MembersInjector.injectFeatureFlags(instance, featureFlagsImplProvider.get());
      return instance;
    }

    /**
     * One switch-based factory for every singleton-level id from 0 to 72. A provider stores only
     * the component and its id, so creating them in the constructor builds no dependencies.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Arguments are resolved when get() runs, by reading provider fields on singletonCImpl.
        // All fields are set during construction, so any case can reference any provider
        // regardless of id order.
        switch (id) {
          case 0: // com.altalin.data.media.MediaScanWorker_AssistedFactory 
          return (T) new MediaScanWorker_AssistedFactory() {
            @Override
            public MediaScanWorker create(Context appContext, WorkerParameters params) {
              // Each worker gets a newly built MediaRepository from the helper, not the instance
              // cached behind bindMediaLibraryProvider.
              return new MediaScanWorker(appContext,params, singletonCImpl.mediaRepository());
            }
          };

          // Reached once, through the DoubleCheck wrapper on provideAltaLinDatabaseProvider.
          case 1: // com.altalin.data.local.AltaLinDatabase 
          return (T) DatabaseModule_ProvideAltaLinDatabaseFactory.provideAltaLinDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 2: // com.altalin.data.media.MediaStoreDataSourceImpl 
          return (T) new MediaStoreDataSourceImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // com.altalin.data.media.SharedPrefsScanStateStore 
          return (T) new SharedPrefsScanStateStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 4: // com.altalin.data.transfer.ContentResolverAssetSource 
          return (T) new ContentResolverAssetSource(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 5: // com.altalin.data.media.FileThumbnailStore 
          return (T) new FileThumbnailStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 6: // java.time.Clock 
          return (T) AppModule_ProvideClockFactory.provideClock();

          case 7: // com.altalin.data.sync.OriginalFetchWorker_AssistedFactory 
          return (T) new OriginalFetchWorker_AssistedFactory() {
            @Override
            public OriginalFetchWorker create(Context appContext, WorkerParameters params) {
              // Each OriginalFetchWorker gets a fresh DAO lookup but the shared
              // RealOriginalFetcher and Clock.
              return new OriginalFetchWorker(appContext,params, singletonCImpl.originalRequestDao(), singletonCImpl.bindOriginalFetcherProvider.get(), singletonCImpl.provideClockProvider.get());
            }
          };

          // Built once behind bindOriginalFetcherProvider, and holds the single
          // KtorPeerOriginalRequester.
          case 8: // com.altalin.data.transfer.RealOriginalFetcher 
          return (T) new RealOriginalFetcher(singletonCImpl.mediaItemDao(), singletonCImpl.peerDao(), singletonCImpl.ktorPeerOriginalRequesterProvider.get());

          // Receives both the LAN and relay channel openers plus a request session built here.
          // Because this case runs once under DoubleCheck, so does that session.
          case 9: // com.altalin.data.transfer.KtorPeerOriginalRequester 
          return (T) new KtorPeerOriginalRequester(singletonCImpl.lanChannelOpenerProvider.get(), singletonCImpl.relayChannelOpenerProvider.get(), singletonCImpl.identityKeyManagerProvider.get(), singletonCImpl.mediaOriginalRequestSession());

          // Built once and gets a new WorkManagerSyncTrigger of its own besides the shared
          // NsdPeerLocator.
          case 10: // com.altalin.data.transfer.LanChannelOpener 
          return (T) new LanChannelOpener(singletonCImpl.bindPeerLocatorProvider.get(), singletonCImpl.workManagerSyncTrigger());

          case 11: // com.altalin.data.transfer.NsdPeerLocator 
          return (T) new NsdPeerLocator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.peerDao(), singletonCImpl.provideClockProvider.get());

          case 12: // com.altalin.data.relay.RelayChannelOpener 
          return (T) new RelayChannelOpener(singletonCImpl.provideRelayHttpClientProvider.get(), singletonCImpl.provideRelayConfigProvider.get(), singletonCImpl.relayAuthenticator());

          case 13: // io.ktor.client.HttpClient 
          return (T) RelayModule_Companion_ProvideRelayHttpClientFactory.provideRelayHttpClient();

          case 14: // com.altalin.data.relay.RelayConfig 
          return (T) RelayModule_Companion_ProvideRelayConfigFactory.provideRelayConfig();

          // Needs LazySodium (id 16) and the key store (id 17), so the first get() here also
          // builds those two if nothing has yet.
          case 15: // com.altalin.crypto.IdentityKeyManager 
          return (T) new IdentityKeyManager(singletonCImpl.provideLazySodiumProvider.get(), singletonCImpl.bindIdentityKeyStoreProvider.get());

          case 16: // com.goterl.lazysodium.LazySodium 
          return (T) CryptoProvidesModule_ProvideLazySodiumFactory.provideLazySodium();

          case 17: // com.altalin.crypto.EncryptedFileIdentityKeyStore 
          return (T) new EncryptedFileIdentityKeyStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // ReceiverStartWorker takes only the context and params, so this factory reaches no
          // singleton.
          case 18: // com.altalin.data.sync.ReceiverStartWorker_AssistedFactory 
          return (T) new ReceiverStartWorker_AssistedFactory() {
            @Override
            public ReceiverStartWorker create(Context appContext, WorkerParameters params) {
              return new ReceiverStartWorker(appContext,params);
            }
          };

          case 19: // com.altalin.data.sync.RelayWakeWorker_AssistedFactory 
          return (T) new RelayWakeWorker_AssistedFactory() {
            @Override
            public RelayWakeWorker create(Context appContext, WorkerParameters params) {
              // Resolving the shared RelayPresenceManager from a worker may first build the
              // RelayClient, receive coordinator and presence resumer if nothing has yet.
              return new RelayWakeWorker(appContext,params, singletonCImpl.relayPresenceManagerProvider.get());
            }
          };

          case 20: // com.altalin.service.RelayPresenceManager 
          return (T) new RelayPresenceManager(singletonCImpl.relayClientProvider.get(), singletonCImpl.relayReceiveCoordinatorProvider.get(), singletonCImpl.peerPresenceResumerProvider.get());

          // Receives a new authenticator and a new RoomExhaustedPeerFingerprintsProvider over the
          // transfer DAO, plus the shared HTTP client, config and Clock.
          case 21: // com.altalin.data.relay.RelayClient 
          return (T) new RelayClient(singletonCImpl.provideRelayHttpClientProvider.get(), singletonCImpl.provideRelayConfigProvider.get(), singletonCImpl.relayAuthenticator(), singletonCImpl.roomExhaustedPeerFingerprintsProvider(), singletonCImpl.provideClockProvider.get());

          // Takes nine arguments and owns the MediaReceiveSession built at this point. Building it
          // also resolves InviteSessionHandlerImpl (id 38), which in turn may build the pairing,
          // peer and group repositories on first use.
          case 22: // com.altalin.data.relay.RelayReceiveCoordinator 
          return (T) new RelayReceiveCoordinator(singletonCImpl.relayClientProvider.get(), singletonCImpl.provideRelayHttpClientProvider.get(), singletonCImpl.provideRelayConfigProvider.get(), singletonCImpl.relayAuthenticator(), singletonCImpl.mediaReceiveSession(), singletonCImpl.identityKeyManagerProvider.get(), singletonCImpl.bindPeerLookupProvider.get(), singletonCImpl.pairingSessionRegistryProvider.get(), singletonCImpl.inviteSessionHandlerImplProvider.get());

          case 23: // com.altalin.data.transfer.RoomPeerLookup 
          return (T) new RoomPeerLookup(singletonCImpl.peerDao());

          case 24: // com.altalin.data.transfer.CacheFileStagingFactory 
          return (T) new CacheFileStagingFactory(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 25: // com.altalin.data.transfer.MediaStoreWriterImpl 
          return (T) new MediaStoreWriterImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Takes eleven arguments, including the shared SyncNotificationManager, so
          // received-media indexing and the application report through one notification manager
          // instance.
          case 26: // com.altalin.data.transfer.RoomReceivedMediaIndexer 
          return (T) new RoomReceivedMediaIndexer(singletonCImpl.provideAltaLinDatabaseProvider.get(), singletonCImpl.mediaItemDao(), singletonCImpl.albumDao(), singletonCImpl.albumMediaCrossRefDao(), singletonCImpl.originalRequestDao(), singletonCImpl.peerDao(), singletonCImpl.mediaTransferDao(), singletonCImpl.defaultGroupResolver(), singletonCImpl.provideClockProvider.get(), singletonCImpl.bindThumbnailStoreProvider.get(), singletonCImpl.syncNotificationManagerProvider.get());

          case 27: // com.altalin.notification.SyncNotificationManager 
          return (T) new SyncNotificationManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.peerDao());

          case 28: // com.altalin.data.transfer.SyncTriggerPullRequestHandler 
          return (T) new SyncTriggerPullRequestHandler(singletonCImpl.provideAltaLinDatabaseProvider.get(), singletonCImpl.albumDao(), singletonCImpl.albumMediaCrossRefDao(), singletonCImpl.mediaTransferDao(), singletonCImpl.peerGroupCrossRefDao(), singletonCImpl.workManagerSyncTrigger(), singletonCImpl.provideClockProvider.get());

          case 29: // com.altalin.data.transfer.SyncTriggerOriginalRequestHandler 
          return (T) new SyncTriggerOriginalRequestHandler(singletonCImpl.mediaItemDao(), singletonCImpl.mediaTransferDao(), singletonCImpl.workManagerSyncTrigger(), singletonCImpl.provideClockProvider.get());

          // Takes eleven arguments. The one shared instance is reached through
          // bindPairingRepositoryProvider by the receive and send sessions, gossip fan-out, invite
          // handling, pairing and presence resuming.
          case 30: // com.altalin.data.repository.PairingRepositoryImpl 
          return (T) new PairingRepositoryImpl(singletonCImpl.provideAltaLinDatabaseProvider.get(), singletonCImpl.peerDao(), singletonCImpl.albumMediaCrossRefDao(), singletonCImpl.mediaTransferDao(), singletonCImpl.removedPeerDao(), singletonCImpl.peerGroupCrossRefDao(), singletonCImpl.groupDao(), singletonCImpl.defaultGroupResolver(), singletonCImpl.syncStatusRecomputer(), singletonCImpl.provideClockProvider.get(), singletonCImpl.identityKeyManagerProvider.get());

          case 31: // com.altalin.data.transfer.RoomAlbumInterestFilter 
          return (T) new RoomAlbumInterestFilter(singletonCImpl.albumDao(), singletonCImpl.peerDao(), singletonCImpl.peerGroupCrossRefDao(), singletonCImpl.groupDao());

          case 32: // com.altalin.data.transfer.IncomingReceiveTracker 
          return (T) new IncomingReceiveTracker(singletonCImpl.provideClockProvider.get());

          case 33: // com.altalin.data.transfer.RoomAlbumCatalogProvider 
          return (T) new RoomAlbumCatalogProvider(singletonCImpl.albumDao(), singletonCImpl.peerGroupCrossRefDao());

          case 34: // com.altalin.data.transfer.RoomAlbumCatalogReconciler 
          return (T) new RoomAlbumCatalogReconciler(singletonCImpl.albumDao(), singletonCImpl.provideClockProvider.get());

          case 35: // com.altalin.data.transfer.RoomGroupRosterProvider 
          return (T) new RoomGroupRosterProvider(singletonCImpl.groupDao(), singletonCImpl.peerGroupCrossRefDao(), singletonCImpl.peerDao(), singletonCImpl.groupMemberRemovalDao(), singletonCImpl.identityKeyManagerProvider.get());

          case 36: // com.altalin.data.transfer.RoomGroupRosterReconciler 
          return (T) new RoomGroupRosterReconciler(singletonCImpl.groupDao(), singletonCImpl.peerDao(), singletonCImpl.peerGroupCrossRefDao(), singletonCImpl.groupMemberRemovalDao(), singletonCImpl.identityKeyManagerProvider.get(), singletonCImpl.provideClockProvider.get());

          // Has no dependencies; its role comes from being one DoubleCheck instance shared by
          // pairing and relay receive code.
          case 37: // com.altalin.pairing.PairingSessionRegistry 
          return (T) new PairingSessionRegistry();

          // Takes ten arguments. It gets its own PairingHandshake, VerifiedPeerPersister and group
          // resolver, while the repositories and notification manager are shared.
          case 38: // com.altalin.pairing.InviteSessionHandlerImpl 
          return (T) new InviteSessionHandlerImpl(singletonCImpl.identityKeyManagerProvider.get(), singletonCImpl.pairingHandshake(), singletonCImpl.bindPairingRepositoryProvider.get(), singletonCImpl.bindPeerRepositoryProvider.get(), singletonCImpl.inviteDao(), singletonCImpl.verifiedPeerPersister(), singletonCImpl.familyJoinNotificationManagerProvider.get(), singletonCImpl.groupRepositoryImplProvider.get(), singletonCImpl.defaultGroupResolver(), singletonCImpl.provideClockProvider.get());

          case 39: // com.altalin.data.repository.PeerRepositoryImpl 
          return (T) new PeerRepositoryImpl(singletonCImpl.provideAltaLinDatabaseProvider.get(), singletonCImpl.peerDao(), singletonCImpl.removedPeerDao(), singletonCImpl.peerGroupCrossRefDao(), singletonCImpl.defaultGroupResolver(), singletonCImpl.provideClockProvider.get());

          // Requesting this first builds KtorMediaSender, and with it the LAN and relay channel
          // openers, if they do not yet exist.
          case 40: // com.altalin.pairing.GossipFanoutImpl 
          return (T) new GossipFanoutImpl(singletonCImpl.bindPairingRepositoryProvider.get(), singletonCImpl.ktorMediaSenderProvider.get());

          case 41: // com.altalin.data.transfer.KtorMediaSender 
          return (T) new KtorMediaSender(singletonCImpl.lanChannelOpenerProvider.get(), singletonCImpl.relayChannelOpenerProvider.get(), singletonCImpl.identityKeyManagerProvider.get(), singletonCImpl.mediaSendSession());

          case 42: // com.altalin.notification.FamilyJoinNotificationManager 
          return (T) new FamilyJoinNotificationManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 43: // com.altalin.data.repository.GroupRepositoryImpl 
          return (T) new GroupRepositoryImpl(singletonCImpl.provideAltaLinDatabaseProvider.get(), singletonCImpl.groupDao(), singletonCImpl.peerDao(), singletonCImpl.peerGroupCrossRefDao(), singletonCImpl.groupMemberRemovalDao(), singletonCImpl.identityKeyManagerProvider.get(), singletonCImpl.provideClockProvider.get());

          case 44: // com.altalin.data.relay.PeerPresenceResumer 
          return (T) new PeerPresenceResumer(singletonCImpl.relayClientProvider.get(), singletonCImpl.peerDao(), singletonCImpl.mediaTransferDao(), singletonCImpl.bindPairingRepositoryProvider.get(), singletonCImpl.workManagerSyncTrigger(), singletonCImpl.provideClockProvider.get());

          // Each SyncPayloadWorker gets a new recomputer, processor and refresh requester. The
          // SyncExecutionLock and GossipFanoutImpl are single instances, so every worker receives
          // the same lock object.
          case 45: // com.altalin.data.sync.SyncPayloadWorker_AssistedFactory 
          return (T) new SyncPayloadWorker_AssistedFactory() {
            @Override
            public SyncPayloadWorker create(Context appContext, WorkerParameters params) {
              return new SyncPayloadWorker(appContext,params, singletonCImpl.mediaTransferDao(), singletonCImpl.syncStatusRecomputer(), singletonCImpl.syncTransferProcessor(), singletonCImpl.syncExecutionLockProvider.get(), singletonCImpl.albumRefreshRequester(), singletonCImpl.gossipFanoutImplProvider.get());
            }
          };

          case 46: // com.altalin.data.media.BitmapThumbnailGenerator 
          return (T) new BitmapThumbnailGenerator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Has no constructor dependencies; every SyncPayloadWorker receives this one DoubleCheck
          // instance.
          case 47: // com.altalin.data.sync.SyncExecutionLock 
          return (T) new SyncExecutionLock();

          // Takes nine arguments, including its own recomputer and group resolver; the shared
          // instance is reached through bindAlbumRepositoryProvider.
          case 48: // com.altalin.data.repository.AlbumRepositoryImpl 
          return (T) new AlbumRepositoryImpl(singletonCImpl.provideAltaLinDatabaseProvider.get(), singletonCImpl.albumDao(), singletonCImpl.albumMediaCrossRefDao(), singletonCImpl.peerDao(), singletonCImpl.mediaTransferDao(), singletonCImpl.mediaItemDao(), singletonCImpl.syncStatusRecomputer(), singletonCImpl.defaultGroupResolver(), singletonCImpl.provideClockProvider.get());

          case 49: // com.altalin.data.transfer.KtorMediaPuller 
          return (T) new KtorMediaPuller(singletonCImpl.peerDao(), singletonCImpl.lanChannelOpenerProvider.get(), singletonCImpl.relayChannelOpenerProvider.get(), singletonCImpl.identityKeyManagerProvider.get(), singletonCImpl.mediaPullSession());

          case 50: // com.altalin.data.relay.SharedPrefsFcmTokenStore 
          return (T) new SharedPrefsFcmTokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 51: // com.altalin.service.WifiConnectivityMonitor 
          return (T) new WifiConnectivityMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 52: // com.altalin.diagnostics.CrashContextReporter 
          return (T) new CrashContextReporter(singletonCImpl.peerDao(), singletonCImpl.identityKeyManagerProvider.get());

          // Combines the shared PlayBillingGateway, the bound SharedPrefsEntitlementStore and the
          // FeatureFlagsImpl also given to the application.
          case 53: // com.altalin.data.repository.EntitlementRepositoryImpl 
          return (T) new EntitlementRepositoryImpl(singletonCImpl.playBillingGatewayProvider.get(), singletonCImpl.bindEntitlementStoreProvider.get(), singletonCImpl.featureFlagsImplProvider.get());

          case 54: // com.altalin.data.billing.PlayBillingGateway 
          return (T) new PlayBillingGateway(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 55: // com.altalin.data.billing.SharedPrefsEntitlementStore 
          return (T) new SharedPrefsEntitlementStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Reads through the RemoteConfigGateway binding, which resolves to the no-argument
          // FirebaseRemoteConfigGateway case.
          case 56: // com.altalin.data.repository.FeatureFlagsImpl 
          return (T) new FeatureFlagsImpl(singletonCImpl.bindRemoteConfigGatewayProvider.get());

          case 57: // com.altalin.data.config.FirebaseRemoteConfigGateway 
          return (T) new FirebaseRemoteConfigGateway();

          case 58: // com.altalin.diagnostics.FgsBudgetTracker 
          return (T) new FgsBudgetTracker(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Same arguments as the mediaRepository() helper; this is the instance cached behind
          // bindMediaLibraryProvider.
          case 59: // com.altalin.data.media.MediaRepository 
          return (T) new MediaRepository(singletonCImpl.provideAltaLinDatabaseProvider.get(), singletonCImpl.mediaItemDao(), singletonCImpl.originalRequestDao(), singletonCImpl.bindMediaStoreDataSourceProvider.get(), singletonCImpl.bindScanStateStoreProvider.get(), singletonCImpl.mediaContentHasher(), singletonCImpl.bindThumbnailStoreProvider.get(), singletonCImpl.provideClockProvider.get());

          // Receives the shared MediaLibrary, which resolves to case 59's MediaRepository, plus
          // its own hasher and the shared MediaStoreWriter.
          case 60: // com.altalin.data.media.PickedMediaImporterImpl 
          return (T) new PickedMediaImporterImpl(singletonCImpl.bindPickedUriReaderProvider.get(), singletonCImpl.bindMediaStoreWriterProvider.get(), singletonCImpl.mediaItemDao(), singletonCImpl.bindMediaLibraryProvider.get(), singletonCImpl.mediaContentHasher(), singletonCImpl.provideClockProvider.get());

          case 61: // com.altalin.data.media.PickedUriReaderImpl 
          return (T) new PickedUriReaderImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 62: // com.altalin.data.media.MediaDownloaderImpl 
          return (T) new MediaDownloaderImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 63: // com.altalin.analytics.FirebaseAnalyticsLogger 
          return (T) new FirebaseAnalyticsLogger(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 64: // com.altalin.data.debug.RoomDebugStateRepository 
          return (T) new RoomDebugStateRepository(singletonCImpl.peerDao(), singletonCImpl.mediaTransferDao(), singletonCImpl.removedPeerDao(), singletonCImpl.inviteDao(), singletonCImpl.albumDao(), singletonCImpl.albumMediaCrossRefDao());

          case 65: // com.altalin.data.debug.AndroidDebugRuntimeStatus 
          return (T) new AndroidDebugRuntimeStatus(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.relayClientProvider.get(), singletonCImpl.fgsBudgetTrackerProvider.get());

          case 66: // com.altalin.data.debug.AndroidDebugPeerActions 
          return (T) new AndroidDebugPeerActions(singletonCImpl.lanChannelOpenerProvider.get(), singletonCImpl.relayChannelOpenerProvider.get(), singletonCImpl.bindPeerLocatorProvider.get());

          case 67: // com.altalin.data.repository.InviteRepositoryImpl 
          return (T) new InviteRepositoryImpl(singletonCImpl.inviteDao(), singletonCImpl.provideLazySodiumProvider.get(), singletonCImpl.provideClockProvider.get());

          case 68: // com.altalin.data.media.WorkManagerMediaScanTrigger 
          return (T) new WorkManagerMediaScanTrigger(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Takes twelve arguments. Resolving AndroidRelayPresenceController here can build the
          // RelayPresenceManager graph on the first pairing request.
          case 69: // com.altalin.pairing.PairingServiceImpl 
          return (T) new PairingServiceImpl(singletonCImpl.identityKeyManagerProvider.get(), singletonCImpl.pairingHandshake(), singletonCImpl.bindPairingRepositoryProvider.get(), singletonCImpl.lanAddressProvider.get(), singletonCImpl.provideLazySodiumProvider.get(), singletonCImpl.relayChannelOpenerProvider.get(), singletonCImpl.pairingSessionRegistryProvider.get(), singletonCImpl.androidRelayPresenceControllerProvider.get(), singletonCImpl.ktorLanPairingConnectorProvider.get(), singletonCImpl.verifiedPeerPersister(), singletonCImpl.groupRepositoryImplProvider.get(), singletonCImpl.defaultGroupResolver());

          case 70: // com.altalin.pairing.LanAddressProvider 
          return (T) new LanAddressProvider();

          case 71: // com.altalin.service.AndroidRelayPresenceController 
          return (T) new AndroidRelayPresenceController(singletonCImpl.relayClientProvider.get(), singletonCImpl.relayPresenceManagerProvider.get());

          case 72: // com.altalin.pairing.KtorLanPairingConnector 
          return (T) new KtorLanPairingConnector();

          // Reached only for an id with no case; the id becomes the error's detail message, which
          // points straight at a mismatched number in the initialize methods.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
