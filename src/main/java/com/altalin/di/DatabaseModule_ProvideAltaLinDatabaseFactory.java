package com.altalin.di;

import android.content.Context;
import com.altalin.data.local.AltaLinDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for the Room database. Each get() builds a new database object from the application
 * Context; the component keeps the single shared one.
 */
public final class DatabaseModule_ProvideAltaLinDatabaseFactory implements Factory<AltaLinDatabase> {
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideAltaLinDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AltaLinDatabase get() {
    return provideAltaLinDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideAltaLinDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideAltaLinDatabaseFactory(contextProvider);
  }

  public static AltaLinDatabase provideAltaLinDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideAltaLinDatabase(context));
  }
}
