/*
 * Supplies AlbumMediaCrossRefDao for injection; get() fetches the database from dbProvider and
 * passes it through the static provideAlbumMediaCrossRefDao, which delegates to DatabaseModule's
 * INSTANCE.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.AlbumMediaCrossRefDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for AlbumMediaCrossRefDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvideAlbumMediaCrossRefDaoFactory implements Factory<AlbumMediaCrossRefDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvideAlbumMediaCrossRefDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public AlbumMediaCrossRefDao get() {
    // Nothing is cached here: every call fetches the database again and asks the module for a DAO.
    return provideAlbumMediaCrossRefDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideAlbumMediaCrossRefDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvideAlbumMediaCrossRefDaoFactory(dbProvider);
  }

  public static AlbumMediaCrossRefDao provideAlbumMediaCrossRefDao(AltaLinDatabase db) {
    // A null from the module method becomes a NullPointerException here rather than an injected
    // null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideAlbumMediaCrossRefDao(db));
  }
}
