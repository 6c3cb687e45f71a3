/*
 * Defines a Dagger component tree for the app, with SingletonC as the root and the other classes
 * as subcomponents beneath it. Each child is attached by a small builder module that names it in
 * its `subcomponents` list and binds its Builder to a Hilt builder interface. A component that
 * installs that module can then create the child. The chain runs SingletonC to ActivityRetainedC
 * and ServiceC, ActivityRetainedC to ActivityC and ViewModelC, ActivityC to FragmentC and ViewC,
 * and FragmentC to ViewWithFragmentC. Each child sees its ancestors' bindings. Injection into the
 * application, MainActivity and three services goes through the injector interfaces that these
 * components implement.
 */
package com.altalin;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.altalin.crypto.CryptoBindsModule;
import com.altalin.crypto.CryptoProvidesModule;
import com.altalin.data.media.MediaScanWorker_HiltModule;
import com.altalin.data.sync.OriginalFetchWorker_HiltModule;
import com.altalin.data.sync.ReceiverStartWorker_HiltModule;
import com.altalin.data.sync.RelayWakeWorker_HiltModule;
import com.altalin.data.sync.SyncPayloadWorker_HiltModule;
import com.altalin.di.AnalyticsModule;
import com.altalin.di.AppModule;
import com.altalin.di.BillingModule;
import com.altalin.di.DatabaseModule;
import com.altalin.di.DebugModule;
import com.altalin.di.MediaModule;
import com.altalin.di.PairingModule;
import com.altalin.di.RelayModule;
import com.altalin.di.RepositoryModule;
import com.altalin.di.SyncModule;
import com.altalin.di.TransferModule;
import com.altalin.diagnostics.HiltWrapper_FgsBudgetTrackerEntryPoint;
import com.altalin.messaging.AltaLinMessagingService_GeneratedInjector;
import com.altalin.service.MediaReceiverService_GeneratedInjector;
import com.altalin.service.RelayPresenceService_GeneratedInjector;
import com.altalin.ui.albums.AlbumDetailViewModel_HiltModules;
import com.altalin.ui.albums.AlbumsViewModel_HiltModules;
import com.altalin.ui.debug.DebugStateViewModel_HiltModules;
import com.altalin.ui.family.FamilyViewModel_HiltModules;
import com.altalin.ui.family.InviteViewModel_HiltModules;
import com.altalin.ui.family.PairingViewModel_HiltModules;
import com.altalin.ui.media.MediaGalleryViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class AltaLinApplication_HiltComponents {
  /**
   * A private constructor means the outer class only groups the nested types and is never
   * instantiated.
   */
  private AltaLinApplication_HiltComponents() {
  }

  /**
   * A leaf subcomponent with no modules of its own, so it offers only bindings inherited from
   * FragmentC and its ancestors.
   */
  @Subcomponent
  public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * Dagger supplies the implementation of this Builder; ViewWithFragmentCBuilderModule exposes
     * it as a ViewWithFragmentComponentBuilder.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * A child of ActivityC, attached because ActivityC lists FragmentCBuilderModule. Installing
   * ViewWithFragmentCBuilderModule lets it build ViewWithFragmentC, and the builder entry point it
   * implements exposes that builder.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public static abstract class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * A child of ActivityC, attached through ViewCBuilderModule. It has no modules, so it holds only
   * inherited bindings and is separate from the FragmentC branch.
   */
  @Subcomponent
  public static abstract class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Holds the view-model bindings for the seven view models listed, plus the HiltViewModelFactory
   * module. It hangs under ActivityRetainedC, not ActivityC, because ViewModelCBuilderModule is
   * installed there. The KeyModule for each of these seven is listed in ActivityRetainedC, so
   * adding a view model means adding an entry to both lists.
   */
  @Subcomponent(
      modules = {
          AlbumDetailViewModel_HiltModules.BindsModule.class,
          AlbumsViewModel_HiltModules.BindsModule.class,
          DebugStateViewModel_HiltModules.BindsModule.class,
          FamilyViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          InviteViewModel_HiltModules.BindsModule.class,
          MediaGalleryViewModel_HiltModules.BindsModule.class,
          PairingViewModel_HiltModules.BindsModule.class
      }
  )
  public static abstract class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    // Bound as the ViewModelComponentBuilder in ViewModelCBuilderModule, which is how
    // ActivityRetainedC hands out new ViewModelC instances.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * MainActivity is injected here, since this component implements MainActivity_GeneratedInjector.
   * FragmentCBuilderModule and ViewCBuilderModule make FragmentC and ViewC its children. The two
   * builder entry points it implements expose their builders.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public static abstract class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * A child of SingletonC through ActivityRetainedCBuilderModule. It installs a KeyModule for each
   * of the seven view models in ViewModelC, along with the SavedStateHandle and lifecycle modules.
   * It also parents both ActivityC and ViewModelC.
   */
  @Subcomponent(
      modules = {
          AlbumDetailViewModel_HiltModules.KeyModule.class,
          AlbumsViewModel_HiltModules.KeyModule.class,
          DebugStateViewModel_HiltModules.KeyModule.class,
          FamilyViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          InviteViewModel_HiltModules.KeyModule.class,
          MediaGalleryViewModel_HiltModules.KeyModule.class,
          PairingViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class
      }
  )
  public static abstract class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    // Exposed as ActivityRetainedComponentBuilder by ActivityRetainedCBuilderModule in SingletonC.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Injects the three services whose injector interfaces it implements. It has no modules, so
   * those services receive only bindings from SingletonC, its parent through
   * ServiceCBuilderModule.
   */
  @Subcomponent
  public static abstract class ServiceC implements AltaLinMessagingService_GeneratedInjector, MediaReceiverService_GeneratedInjector, RelayPresenceService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          AnalyticsModule.class,
          AppModule.class,
          ApplicationContextModule.class,
          BillingModule.class,
          CryptoBindsModule.class,
          CryptoProvidesModule.class,
          DatabaseModule.class,
          DebugModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          MediaModule.class,
          MediaScanWorker_HiltModule.class,
          OriginalFetchWorker_HiltModule.class,
          PairingModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          ReceiverStartWorker_HiltModule.class,
          RelayModule.class,
          RelayWakeWorker_HiltModule.class,
          RepositoryModule.class,
          SyncModule.class,
          SyncPayloadWorker_HiltModule.class,
          TransferModule.class
      }
  )
  @Singleton
  public static abstract class SingletonC implements AltaLinApplication_GeneratedInjector, HiltWrapper_FgsBudgetTrackerEntryPoint, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }

  /**
   * Naming ViewWithFragmentC in `subcomponents` makes it a child of any component that installs
   * this module; here that component is FragmentC.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC, which makes FragmentC a child of ActivityC.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Exposes FragmentC's Builder under the FragmentComponentBuilder type.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC, which makes ViewC a child of ActivityC.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Exposes ViewC's Builder under the ViewComponentBuilder type.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, so ViewModelC sits beside ActivityC rather than beneath it.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Exposes ViewModelC's Builder under the ViewModelComponentBuilder type.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, which makes ActivityC its child.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * Exposes ActivityC's Builder under the ActivityComponentBuilder type.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed by SingletonC, which makes ActivityRetainedC a child of the root.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Exposes ActivityRetainedC's Builder under the ActivityRetainedComponentBuilder type.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed by SingletonC, which makes ServiceC a child of the root.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Exposes ServiceC's Builder under the ServiceComponentBuilder type.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
