/*
 * Supplies KeyModule's boolean map entry to the injection graph. create() returns one shared
 * instance, and both get() and provide() forward to KeyModule.provide().
 */
package com.altalin.ui.media;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MediaGalleryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MediaGalleryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MediaGalleryViewModel_HiltModules.KeyModule.provide();
  }

  // The holder class delays creating INSTANCE until create() first touches it, and JVM class
  // initialization ensures it is created only once.
  private static final class InstanceHolder {
    private static final MediaGalleryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MediaGalleryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
