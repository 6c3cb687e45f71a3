/*
 * Supplies InviteDao for injection; get() takes the database from dbProvider and passes it to the
 * static provideInviteDao, which asks DatabaseModule's INSTANCE for the DAO.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.InviteDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for InviteDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvideInviteDaoFactory implements Factory<InviteDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvideInviteDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public InviteDao get() {
    return provideInviteDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideInviteDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvideInviteDaoFactory(dbProvider);
  }

  public static InviteDao provideInviteDao(AltaLinDatabase db) {
    // Callers already holding the database can call this directly; a null from the module throws
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideInviteDao(db));
  }
}
