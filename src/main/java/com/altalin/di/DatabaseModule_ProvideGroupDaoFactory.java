/*
 * Supplies GroupDao for injection; get() pulls the database from dbProvider and hands it to the
 * static provideGroupDao, which asks DatabaseModule's INSTANCE for the DAO.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.GroupDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for GroupDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvideGroupDaoFactory implements Factory<GroupDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvideGroupDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GroupDao get() {
    return provideGroupDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideGroupDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvideGroupDaoFactory(dbProvider);
  }

  public static GroupDao provideGroupDao(AltaLinDatabase db) {
    // A null DAO from the module makes checkNotNullFromProvides throw NullPointerException, so no
    // null reaches an injected field.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupDao(db));
  }
}
