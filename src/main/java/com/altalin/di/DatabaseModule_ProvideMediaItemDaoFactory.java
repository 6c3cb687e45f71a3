/*
 * Supplies MediaItemDao for injection; get() reads the database from dbProvider and hands it to
 * the static provideMediaItemDao, which delegates to DatabaseModule's INSTANCE.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.MediaItemDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for MediaItemDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvideMediaItemDaoFactory implements Factory<MediaItemDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvideMediaItemDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public MediaItemDao get() {
    // Each call goes back to the provider for the database and to the module for a DAO; nothing is
    // stored between calls.
    return provideMediaItemDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideMediaItemDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvideMediaItemDaoFactory(dbProvider);
  }

  public static MediaItemDao provideMediaItemDao(AltaLinDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMediaItemDao(db));
  }
}
