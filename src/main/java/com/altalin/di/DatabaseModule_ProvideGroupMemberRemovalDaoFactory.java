/*
 * Supplies GroupMemberRemovalDao for injection; get() obtains the database from dbProvider and
 * routes it through the static provideGroupMemberRemovalDao, which calls DatabaseModule's
 * INSTANCE.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.GroupMemberRemovalDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for GroupMemberRemovalDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvideGroupMemberRemovalDaoFactory implements Factory<GroupMemberRemovalDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvideGroupMemberRemovalDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GroupMemberRemovalDao get() {
    // The factory keeps no DAO of its own, so each call queries the provider and the module again.
    return provideGroupMemberRemovalDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideGroupMemberRemovalDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvideGroupMemberRemovalDaoFactory(dbProvider);
  }

  public static GroupMemberRemovalDao provideGroupMemberRemovalDao(AltaLinDatabase db) {
    // checkNotNullFromProvides turns a null module result into a NullPointerException.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupMemberRemovalDao(db));
  }
}
