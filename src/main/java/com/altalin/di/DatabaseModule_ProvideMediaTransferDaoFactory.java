/*
 * Supplies MediaTransferDao for injection; get() fetches the database from dbProvider and passes
 * it through the static provideMediaTransferDao, which calls DatabaseModule's INSTANCE.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.MediaTransferDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for MediaTransferDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvideMediaTransferDaoFactory implements Factory<MediaTransferDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvideMediaTransferDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public MediaTransferDao get() {
    // The factory holds no DAO, so each call asks the provider and the module afresh.
    return provideMediaTransferDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideMediaTransferDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvideMediaTransferDaoFactory(dbProvider);
  }

  public static MediaTransferDao provideMediaTransferDao(AltaLinDatabase db) {
    // A null module result raises NullPointerException instead of being injected.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMediaTransferDao(db));
  }
}
