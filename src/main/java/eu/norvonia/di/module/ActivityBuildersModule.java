package eu.norvonia.di.module;

import dagger.android.ContributesAndroidInjector;

import eu.norvonia.activity.MapActivity;

// Dagger module declaring the Activities that get an Android injector, so they can be
// injected with Dagger.
@dagger.Module
public abstract class ActivityBuildersModule {

  /**
   * Only MapActivity gets an Activity injector from this module.
   */
  @ContributesAndroidInjector
  abstract MapActivity mapActivity();

}
