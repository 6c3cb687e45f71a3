/*
 * Supplies AlbumDao to the injection graph: get() takes the database from the stored provider and
 * passes it to the static provideAlbumDao, which asks DatabaseModule's single INSTANCE for the
 * DAO.
 */
package com.altalin.di;

import com.altalin.data.local.AltaLinDatabase;
import com.altalin.data.local.dao.AlbumDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for AlbumDao, read from the database the provider returns. Unscoped, like the module
 * method.
 */
public final class DatabaseModule_ProvideAlbumDaoFactory implements Factory<AlbumDao> {
  private final Provider<AltaLinDatabase> dbProvider;

  public DatabaseModule_ProvideAlbumDaoFactory(Provider<AltaLinDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public AlbumDao get() {
    return provideAlbumDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideAlbumDaoFactory create(Provider<AltaLinDatabase> dbProvider) {
    return new DatabaseModule_ProvideAlbumDaoFactory(dbProvider);
  }

  public static AlbumDao provideAlbumDao(AltaLinDatabase db) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null, so
    // callers never receive a null DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideAlbumDao(db));
  }
}
