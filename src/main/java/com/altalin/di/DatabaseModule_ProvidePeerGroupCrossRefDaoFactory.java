/*
 * Supplies PeerGroupCrossRefDao for injection; get() obtains the database from dbProvider and
 * passes it through the static providePeerGroupCrossRefDao, which calls DatabaseModule's INSTANCE.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.PeerGroupCrossRefDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for PeerGroupCrossRefDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvidePeerGroupCrossRefDaoFactory implements Factory<PeerGroupCrossRefDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvidePeerGroupCrossRefDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PeerGroupCrossRefDao get() {
    // Each call asks the provider for the database again; the factory stores no DAO between calls.
    return providePeerGroupCrossRefDao(dbProvider.get());
  }

  public static DatabaseModule_ProvidePeerGroupCrossRefDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvidePeerGroupCrossRefDaoFactory(dbProvider);
  }

  public static PeerGroupCrossRefDao providePeerGroupCrossRefDao(AltaLinDatabase db) {
    // A null from the module method becomes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePeerGroupCrossRefDao(db));
  }
}
