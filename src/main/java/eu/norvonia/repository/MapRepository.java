/*
 * Loads ParkingInfo from the database on an IO thread and hands it to callers as LiveData set on
 * the main thread.
 */
package eu.norvonia.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import eu.norvonia.db.AppDatabase;
import eu.norvonia.db.entity.ParkingInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MapRepository {
    private AppDatabase database;

    @Inject
    public MapRepository(AppDatabase db) {
        database = db;
    }

    public LiveData<ParkingInfo> getParkingInfo() {
        // Returned at once with no value; observers see a result only after the query finishes.
        final MutableLiveData<ParkingInfo> data = new MutableLiveData<>();
        database.parkingDAO().getParkingInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((parking, throwable) -> {
                    if (throwable == null) {
                        data.setValue(parking);
                    }
                    else {
                        // On failure observers receive null, so they must handle a missing
                        // ParkingInfo.
                        data.setValue(null);
                        throwable.printStackTrace();
                    }
                });
        return data;
    }
}
