/*
 * Checks the Room-backed parking store in two ways. First, the map screen's view model, built from
 * the activity's own factory, must read a row the test writes to the app-db database. Second, a
 * DAO query must keep its own id across runs. Both tests open the database by the same name with
 * main-thread queries allowed, because they run their queries on the test thread.
 */
package eu.norvonia.activity;

import static eu.norvonia.AppTestSupport.app;
import static eu.norvonia.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.ViewModelProviders;
import android.arch.persistence.room.Room;

import eu.norvonia.db.AppDatabase;
import eu.norvonia.db.dao.ParkingDAO;
import eu.norvonia.db.entity.ParkingInfo;
import eu.norvonia.host.ServiceHost;
import eu.norvonia.viewmodel.MapViewModel;

import io.reactivex.Single;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParkingInfoStoreTest {

    @Test
    public void theMapsViewModelReadsParkingInfoFromTheAppDatabase() {
        ServiceHost.start(app());
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

        ParkingInfo stored = new ParkingInfo();
        stored.setParking(true);
        stored.setCarLatitude(52.09);
        stored.setCarLongitude(5.12);
        stored.setDateOfStartParking(new Date(1_700_000_000_000L));
        // The row is written after the activity is set up, and the view model still returns it
        // once observed.
        Room.databaseBuilder(app(), AppDatabase.class, "app-db").allowMainThreadQueries().build()
                .parkingDAO().insertParkingInfo(stored);

        MapViewModel viewModel = ViewModelProviders.of(activity, activity.viewModelFactory).get(MapViewModel.class);
        ParkingInfo[] read = new ParkingInfo[1];
        // observeForever needs no lifecycle owner, and await polls until the first non-null value
        // arrives.
        viewModel.getParkingInfo().observeForever(parkingInfo -> read[0] = parkingInfo);
        await(() -> read[0] != null, 5000);
        assertTrue(read[0].isParking());
        assertEquals(5.12, read[0].getCarLongitude(), 1e-9);
        assertEquals(new Date(1_700_000_000_000L), read[0].getDateOfStartParking());
    }

    @Test
    public void aQueryReadsWhatItAskedForEachTimeItRuns() {
        ParkingDAO dao = Room.databaseBuilder(app(), AppDatabase.class, "app-db").allowMainThreadQueries().build().parkingDAO();
        for (long uid = 1; uid <= 2; uid++) {
            ParkingInfo parkingInfo = new ParkingInfo();
            parkingInfo.uid = uid;
            dao.insertParkingInfo(parkingInfo);
        }
        // first runs again after a query for id 2 and must still return row 1, which shows that
        // each Single keeps its own argument.
        Single<ParkingInfo> first = dao.getParkingInfoById(1);
        assertEquals(1, first.blockingGet().uid);
        assertEquals(2, dao.getParkingInfoById(2).blockingGet().uid);
        assertEquals(1, first.blockingGet().uid);
    }
}
