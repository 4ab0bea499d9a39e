/*
 * Dagger members injector for MapActivity: each injectMembers call takes one ViewModelFactory from
 * the provider and writes it straight into the activity's package-visible viewModelFactory field.
 */
package eu.norvonia.activity;

import dagger.MembersInjector;

import eu.norvonia.di.ViewModelFactory;

import javax.inject.Provider;

public final class MapActivity_MembersInjector implements MembersInjector<MapActivity> {
  private final Provider<ViewModelFactory> viewModelFactoryProvider;

  public MapActivity_MembersInjector(Provider<ViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<MapActivity> create(
      Provider<ViewModelFactory> viewModelFactoryProvider) {
    return new MapActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(MapActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(MapActivity instance,
      ViewModelFactory viewModelFactory) {
    // This is a direct field write, so the field cannot be private, and it must happen before
    // MapActivity reads the field in onCreate.
    instance.viewModelFactory = viewModelFactory;
  }
}
