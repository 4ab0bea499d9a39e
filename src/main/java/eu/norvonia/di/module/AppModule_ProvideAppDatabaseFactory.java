/*
 * Turns AppModule.provideAppDatabase into a Factory: each get() pulls the NorvoNiaApp from its
 * provider and calls the module again, with no caching of its own. DaggerAppComponent wraps it in
 * DoubleCheck so the database is built only once.
 */
package eu.norvonia.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import eu.norvonia.NorvoNiaApp;
import eu.norvonia.db.AppDatabase;

import javax.inject.Provider;

public final class AppModule_ProvideAppDatabaseFactory implements Factory<AppDatabase> {
  private final AppModule module;

  private final Provider<NorvoNiaApp> contextProvider;

  public AppModule_ProvideAppDatabaseFactory(
      AppModule module, Provider<NorvoNiaApp> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDatabase get() {
    // A null database from the module raises an exception with this message instead of being
    // handed on.
    return Preconditions.checkNotNull(
        module.provideAppDatabase(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AppDatabase> create(
      AppModule module, Provider<NorvoNiaApp> contextProvider) {
    return new AppModule_ProvideAppDatabaseFactory(module, contextProvider);
  }

  /** Proxies {@link AppModule#provideAppDatabase(NorvoNiaApp)}. */
  public static AppDatabase proxyProvideAppDatabase(AppModule instance, NorvoNiaApp context) {
    // Calls the module directly, skipping the null check that get() applies.
    return instance.provideAppDatabase(context);
  }
}
