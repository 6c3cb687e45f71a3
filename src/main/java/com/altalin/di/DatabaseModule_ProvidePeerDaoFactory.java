/*
 * Supplies PeerDao for injection; get() pulls the database from dbProvider and hands it to the
 * static providePeerDao, which delegates to DatabaseModule's INSTANCE.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.PeerDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for PeerDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvidePeerDaoFactory implements Factory<PeerDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvidePeerDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PeerDao get() {
    return providePeerDao(dbProvider.get());
  }

  public static DatabaseModule_ProvidePeerDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvidePeerDaoFactory(dbProvider);
  }

  public static PeerDao providePeerDao(AltaLinDatabase db) {
    // A null DAO from the module makes this throw NullPointerException, so injection never sees
    // null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePeerDao(db));
  }
}
