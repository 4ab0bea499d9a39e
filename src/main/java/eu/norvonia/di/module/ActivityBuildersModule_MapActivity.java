/*
 * Declares a subcomponent that injects MapActivity and binds its Builder into the map of Activity
 * injector factories under MapActivity.class. DaggerAppComponent puts that builder's provider in
 * its Activity dispatch map, so injecting a MapActivity builds this subcomponent.
 */
package eu.norvonia.di.module;

import android.app.Activity;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

import eu.norvonia.activity.MapActivity;

// Subcomponent and injector binding behind ActivityBuildersModule#mapActivity().
//
@dagger.Module(
    subcomponents = ActivityBuildersModule_MapActivity.MapActivitySubcomponent.class
)
public abstract class ActivityBuildersModule_MapActivity {
  private ActivityBuildersModule_MapActivity() {}

  /**
   * The Builder can be bound as an AndroidInjector.Factory because AndroidInjector.Builder
   * implements that interface.
   */
  @Binds
  @IntoMap
  @ActivityKey(MapActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindAndroidInjectorFactory(
      MapActivitySubcomponent.Builder builder);

  @Subcomponent
  public interface MapActivitySubcomponent extends AndroidInjector<MapActivity> {
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<MapActivity> {}
  }
}
