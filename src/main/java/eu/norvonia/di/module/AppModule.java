package eu.norvonia.di.module;

import android.arch.persistence.room.Room;

import dagger.Provides;

import eu.norvonia.NorvoNiaApp;
import eu.norvonia.db.AppDatabase;

import javax.inject.Singleton;

// App-wide dependencies used by AppComponent; also pulls in the ViewModel bindings.
@dagger.Module(includes = ViewModelModule.class)
public class AppModule {

    @Provides
    @Singleton
    AppDatabase provideAppDatabase(NorvoNiaApp context) {
        // @Singleton means the component opens this Room database, named "app-db", only once.
        return Room.databaseBuilder(context, AppDatabase.class, "app-db").build();
    }

}
