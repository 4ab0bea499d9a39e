package eu.norvonia;

import dagger.android.AndroidInjector;
import dagger.android.support.DaggerApplication;

import eu.norvonia.di.component.DaggerAppComponent;

/**
 * Application that builds the Dagger graph; AndroidInjection.inject in MapActivity asks it for the
 * activity injector.
 */
public class NorvoNiaApp extends DaggerApplication {

    @Override
    protected AndroidInjector<? extends DaggerApplication> applicationInjector() {
        return DaggerAppComponent.builder().create(this);
    }
}
