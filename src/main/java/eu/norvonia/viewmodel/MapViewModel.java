/*
 * Exposes parking info to the UI by forwarding the repository's LiveData through a
 * MediatorLiveData held by the ViewModel.
 */
package eu.norvonia.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;

import eu.norvonia.db.entity.ParkingInfo;
import eu.norvonia.repository.MapRepository;

import javax.inject.Inject;

public class MapViewModel extends ViewModel {
    private MediatorLiveData<ParkingInfo> parkingInfo;
    private MapRepository mapRepository;

    @Inject
    public MapViewModel(MapRepository repository) {
        mapRepository = repository;
        parkingInfo = new MediatorLiveData<>();
    }

    public LiveData<ParkingInfo> getParkingInfo() {
        // Each call runs a new repository query and adds it as one more source; every value, null
        // included, is copied into the mediator, and MapViewModel.this is needed because the
        // lambda parameter shadows the field.
        parkingInfo.addSource(mapRepository.getParkingInfo(),
                parkingInfo -> MapViewModel.this.parkingInfo.setValue(parkingInfo));
        return parkingInfo;
    }
}
