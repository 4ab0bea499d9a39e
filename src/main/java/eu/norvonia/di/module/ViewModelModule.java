package eu.norvonia.di.module;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import dagger.Binds;
import dagger.multibindings.IntoMap;

import eu.norvonia.di.ViewModelFactory;
import eu.norvonia.di.ViewModelKey;
import eu.norvonia.viewmodel.MapViewModel;

// Module used to add all "ViewModel"(s) used in the app, allows make "@injectable" the
// "ViewModel"(s)
@dagger.Module
public abstract class ViewModelModule {

    /**
     * Adds MapViewModel to the ViewModel map under its class key; this map is what
     * ViewModelFactory receives.
     */
    @Binds
    @IntoMap
    @ViewModelKey(MapViewModel.class)
    abstract ViewModel bindMapViewModel(MapViewModel mapViewModel);

    /**
     * Any request for ViewModelProvider.Factory is served by ViewModelFactory.
     */
    @Binds
    abstract ViewModelProvider.Factory bindViewModelFactory(ViewModelFactory factory);
}
