/*
 * Builds and holds the app's object graph: builder() returns a Builder that takes the NorvoNiaApp
 * seed, and build() runs initialize, which chains providers from the app instance to the Room
 * database, MapRepository, MapViewModel and finally ViewModelFactory. inject(NorvoNiaApp) then
 * gives the app its dispatching injectors, where only the Activity one has an entry, for
 * MapActivity. Injecting a MapActivity goes through that entry to a
 * MapActivitySubcomponentBuilder, whose subcomponent sets the activity's ViewModelFactory from
 * this component's shared provider.
 */
package eu.norvonia.di.component;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.arch.lifecycle.ViewModel;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import eu.norvonia.NorvoNiaApp;
import eu.norvonia.activity.MapActivity;
import eu.norvonia.activity.MapActivity_MembersInjector;
import eu.norvonia.db.AppDatabase;
import eu.norvonia.di.ViewModelFactory;
import eu.norvonia.di.ViewModelFactory_Factory;
import eu.norvonia.di.module.ActivityBuildersModule_MapActivity;
import eu.norvonia.di.module.AppModule;
import eu.norvonia.di.module.AppModule_ProvideAppDatabaseFactory;
import eu.norvonia.repository.MapRepository;
import eu.norvonia.repository.MapRepository_Factory;
import eu.norvonia.viewmodel.MapViewModel;
import eu.norvonia.viewmodel.MapViewModel_Factory;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

// Dagger implementation of the AppComponent interface.
public final class DaggerAppComponent implements AppComponent {
  private Provider<ActivityBuildersModule_MapActivity.MapActivitySubcomponent.Builder>
      mapActivitySubcomponentBuilderProvider;

  private Provider<NorvoNiaApp> seedInstanceProvider;

  private Provider<AppDatabase> provideAppDatabaseProvider;

  private Provider<MapRepository> mapRepositoryProvider;

  private Provider<MapViewModel> mapViewModelProvider;

  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>>
      mapOfClassOfAndProviderOfViewModelProvider;

  private Provider<ViewModelFactory> viewModelFactoryProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static AppComponent.Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Each get() returns a new builder, so every MapActivity injection seeds its own subcomponent
    // instead of reusing one.
    this.mapActivitySubcomponentBuilderProvider =
        new Provider<ActivityBuildersModule_MapActivity.MapActivitySubcomponent.Builder>() {
          @Override
          public ActivityBuildersModule_MapActivity.MapActivitySubcomponent.Builder get() {
            return new MapActivitySubcomponentBuilder();
          }
        };
    // Fields are assigned in dependency order: each create call reads the provider fields at that
    // moment, so moving a line above the provider it uses would capture null.
    this.seedInstanceProvider = InstanceFactory.create((builder.seedInstance));
    // DoubleCheck caches the first result, so the app holds one AppDatabase; the same holds for
    // MapRepository and ViewModelFactory below.
    this.provideAppDatabaseProvider =
        DoubleCheck.provider(
            AppModule_ProvideAppDatabaseFactory.create(builder.appModule, seedInstanceProvider));
    this.mapRepositoryProvider =
        DoubleCheck.provider(MapRepository_Factory.create(provideAppDatabaseProvider));
    // Not wrapped in DoubleCheck, so this provider is not cached here and each get() goes to
    // MapViewModel_Factory again.
    this.mapViewModelProvider = MapViewModel_Factory.create(mapRepositoryProvider);
    // A map with one entry, keyed by MapViewModel.class; the raw Provider cast lets a
    // Provider<MapViewModel> sit where a Provider<ViewModel> is expected, which is why initialize
    // suppresses unchecked warnings.
    this.mapOfClassOfAndProviderOfViewModelProvider =
        MapProviderFactory
            .<Class<? extends ViewModel>, ViewModel>builder(1)
            .put(MapViewModel.class, ((Provider) mapViewModelProvider))
            .build();
    this.viewModelFactoryProvider =
        DoubleCheck.provider(ViewModelFactory_Factory.create(
            mapOfClassOfAndProviderOfViewModelProvider));
  }

  @Override
  public void inject(NorvoNiaApp norvoNiaApp) {
    injectNorvoNiaApp(norvoNiaApp);
  }

  private NorvoNiaApp injectNorvoNiaApp(NorvoNiaApp instance) {
    // The Activity injector map has the single entry MapActivity.class, mapped through a raw cast
    // to the subcomponent builder provider.
    DaggerApplication_MembersInjector.injectActivityInjector(
        instance,
        DispatchingAndroidInjector_Factory.<Activity>newDispatchingAndroidInjector(
            Collections.<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>singletonMap(
                MapActivity.class, (Provider) mapActivitySubcomponentBuilderProvider)));
    // The receiver, fragment, service, content provider and support fragment injectors all get
    // empty maps, so no class of those kinds has a binding here.
    DaggerApplication_MembersInjector.injectBroadcastReceiverInjector(
        instance, DispatchingAndroidInjector_Factory.<BroadcastReceiver>newDispatchingAndroidInjector(
            Collections.<Class<? extends BroadcastReceiver>, Provider<AndroidInjector.Factory<? extends BroadcastReceiver>>>emptyMap()));
    DaggerApplication_MembersInjector.injectFragmentInjector(
        instance, DispatchingAndroidInjector_Factory.<Fragment>newDispatchingAndroidInjector(
            Collections.<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>emptyMap()));
    DaggerApplication_MembersInjector.injectServiceInjector(
        instance,
        DispatchingAndroidInjector_Factory.<Service>newDispatchingAndroidInjector(
            Collections.<Class<? extends Service>, Provider<AndroidInjector.Factory<? extends Service>>>emptyMap()));
    DaggerApplication_MembersInjector.injectContentProviderInjector(
        instance, DispatchingAndroidInjector_Factory.<ContentProvider>newDispatchingAndroidInjector(
            Collections.<Class<? extends ContentProvider>, Provider<AndroidInjector.Factory<? extends ContentProvider>>>emptyMap()));
    // Sets the app's injected flag once the framework injectors above are in place.
    DaggerApplication_MembersInjector.injectSetInjected(instance);
    dagger.android.support.DaggerApplication_MembersInjector.injectSupportFragmentInjector(
        instance,
        DispatchingAndroidInjector_Factory.<android.support.v4.app.Fragment>newDispatchingAndroidInjector(
            Collections.<Class<? extends android.support.v4.app.Fragment>,
                Provider<AndroidInjector.Factory<? extends android.support.v4.app.Fragment>>>
                emptyMap()));
    return instance;
  }

  private static final class Builder extends AppComponent.Builder {
    private AppModule appModule;

    private NorvoNiaApp seedInstance;

    @Override
    public AppComponent build() {
      // AppModule has a no-argument constructor, so a missing module is replaced by a new one and
      // only the seed is required.
      if (appModule == null) {
        this.appModule = new AppModule();
      }
      // The seed is the one input that cannot be defaulted, so building without calling
      // seedInstance fails here with IllegalStateException.
      if (seedInstance == null) {
        throw new IllegalStateException(NorvoNiaApp.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    @Override
    public void seedInstance(NorvoNiaApp instance) {
      // A null app is rejected at this call rather than later at build().
      this.seedInstance = Preconditions.checkNotNull(instance);
    }
  }

  /**
   * Inner rather than static, so the subcomponent it builds can read the enclosing component's
   * viewModelFactoryProvider; build() requires the MapActivity seed just as the outer Builder
   * requires the app.
   */
  private final class MapActivitySubcomponentBuilder
      extends ActivityBuildersModule_MapActivity.MapActivitySubcomponent.Builder {
    private MapActivity seedInstance;

    @Override
    public ActivityBuildersModule_MapActivity.MapActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(MapActivity.class.getCanonicalName() + " must be set");
      }
      return new MapActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(MapActivity instance) {
      this.seedInstance = Preconditions.checkNotNull(instance);
    }
  }

  private final class MapActivitySubcomponentImpl
      implements ActivityBuildersModule_MapActivity.MapActivitySubcomponent {
    private MapActivitySubcomponentImpl(MapActivitySubcomponentBuilder builder) {
    }

    @Override
    public void inject(MapActivity arg0) {
      injectMapActivity(arg0);
    }

    private MapActivity injectMapActivity(MapActivity instance) {
      // The factory provider is cached, so every MapActivity gets the same ViewModelFactory
      // instance; the builder passed to the constructor is not kept.
      MapActivity_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
      return instance;
    }
  }
}
