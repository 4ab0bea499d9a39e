/*
 * Builds MapRepository instances for Dagger, taking the AppDatabase from an injected provider each
 * time get is called.
 */
package eu.norvonia.repository;

import dagger.internal.Factory;

import eu.norvonia.db.AppDatabase;

import javax.inject.Provider;

public final class MapRepository_Factory implements Factory<MapRepository> {
  private final Provider<AppDatabase> databaseProvider;

  public MapRepository_Factory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MapRepository get() {
    // Each call creates a new MapRepository with a fresh provider lookup.
    return new MapRepository(databaseProvider.get());
  }

  public static Factory<MapRepository> create(Provider<AppDatabase> databaseProvider) {
    return new MapRepository_Factory(databaseProvider);
  }
}
