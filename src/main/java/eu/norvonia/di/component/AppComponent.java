package eu.norvonia.di.component;

import dagger.android.AndroidInjector;
import dagger.android.support.AndroidSupportInjectionModule;

import eu.norvonia.NorvoNiaApp;
import eu.norvonia.di.module.ActivityBuildersModule;
import eu.norvonia.di.module.AppModule;

import javax.inject.Singleton;

// Root Dagger component of the app; injects eu.norvonia.NorvoNiaApp and ties all modules
// together.
@dagger.Component(modules = {AndroidSupportInjectionModule.class, AppModule.class,
        ActivityBuildersModule.class})
@Singleton
public interface AppComponent extends AndroidInjector<NorvoNiaApp>{

  // Builder that receives the NorvoNiaApp instance as seed.
  @dagger.Component.Builder
  abstract class Builder extends AndroidInjector.Builder<NorvoNiaApp> { }

}
