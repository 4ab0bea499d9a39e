/*
 * Builds MapViewModel instances for Dagger, resolving the MapRepository from its provider on each
 * get call.
 */
package eu.norvonia.viewmodel;

import dagger.internal.Factory;

import eu.norvonia.repository.MapRepository;

import javax.inject.Provider;

public final class MapViewModel_Factory implements Factory<MapViewModel> {
  private final Provider<MapRepository> mapRepositoryProvider;

  public MapViewModel_Factory(Provider<MapRepository> mapRepositoryProvider) {
    this.mapRepositoryProvider = mapRepositoryProvider;
  }

  @Override
  public MapViewModel get() {
    // A new MapViewModel per call; whether the MapRepository is shared depends on the provider
    // passed in.
    return new MapViewModel(mapRepositoryProvider.get());
  }

  public static Factory<MapViewModel> create(Provider<MapRepository> mapRepositoryProvider) {
    return new MapViewModel_Factory(mapRepositoryProvider);
  }
}
