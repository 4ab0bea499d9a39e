/*
 * Declares the Room database, schema version 1, with ParkingInfo as its only table and
 * DateConverter mapping Date fields; parkingDAO() supplies that table's access object.
 */
package eu.norvonia.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;

import eu.norvonia.db.converter.DateConverter;
import eu.norvonia.db.dao.ParkingDAO;
import eu.norvonia.db.entity.ParkingInfo;

@Database(entities = { ParkingInfo.class }, version = 1)
@TypeConverters({ DateConverter.class })
public abstract class AppDatabase extends RoomDatabase {
    public abstract ParkingDAO parkingDAO();
}
