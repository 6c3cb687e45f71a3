/*
 * Supplies OriginalRequestDao for injection; get() takes the database from dbProvider and routes
 * it through the static provideOriginalRequestDao, which asks DatabaseModule's INSTANCE for the
 * DAO.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.OriginalRequestDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for OriginalRequestDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvideOriginalRequestDaoFactory implements Factory<OriginalRequestDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvideOriginalRequestDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public OriginalRequestDao get() {
    // Nothing is cached: each call fetches the database and requests a DAO again.
    return provideOriginalRequestDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideOriginalRequestDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvideOriginalRequestDaoFactory(dbProvider);
  }

  public static OriginalRequestDao provideOriginalRequestDao(AltaLinDatabase db) {
    // checkNotNullFromProvides throws NullPointerException when the module method returns null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideOriginalRequestDao(db));
  }
}
