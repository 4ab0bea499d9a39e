/*
 * Declares Room's data-access contract for the ParkingInfo table: the three writes run
 * synchronously when called, while each read returns an RxJava Single that runs its query when
 * subscribed.
 */
package eu.norvonia.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import eu.norvonia.db.entity.ParkingInfo;

import io.reactivex.Single;

import java.util.List;

@Dao
public interface ParkingDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertParkingInfo(ParkingInfo parkingInfo);

    @Delete
    void deleteParkingInfo(ParkingInfo parkingInfo);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateParkingInfo(ParkingInfo parkingInfo);

    /**
     * Yields only the first row of the whole table; an empty table makes the Single fail instead
     * of emitting.
     */
    @Query("SELECT * FROM ParkingInfo")
    public Single<ParkingInfo> getParkingInfo();

    @Query("SELECT * FROM ParkingInfo")
    public Single<List<ParkingInfo>> getAllParkingInfo();

    @Query("SELECT * FROM ParkingInfo WHERE uid LIKE :uid")
    public Single<ParkingInfo> getParkingInfoById(long uid);
}
