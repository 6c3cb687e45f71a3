/*
 * Supplies RemovedPeerDao for injection; get() reads the database from dbProvider and hands it to
 * the static provideRemovedPeerDao, which asks DatabaseModule's INSTANCE for the DAO.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.RemovedPeerDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for RemovedPeerDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvideRemovedPeerDaoFactory implements Factory<RemovedPeerDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvideRemovedPeerDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RemovedPeerDao get() {
    // No DAO is kept: every call fetches the database and asks the module again.
    return provideRemovedPeerDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideRemovedPeerDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvideRemovedPeerDaoFactory(dbProvider);
  }

  public static RemovedPeerDao provideRemovedPeerDao(AltaLinDatabase db) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideRemovedPeerDao(db));
  }
}
