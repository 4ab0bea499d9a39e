/*
 * Builds the open helper Room uses for this database at schema version 1, with a delegate that
 * creates, drops and checks the single ParkingInfo table, and hands out one ParkingDAO_Impl per
 * database instance. On creation the delegate also writes Room's identity hash into
 * room_master_table, which RoomOpenHelper compares on later opens. The invalidation tracker
 * watches ParkingInfo so that observers of DAO queries hear about writes.
 */
package eu.norvonia.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import eu.norvonia.db.dao.ParkingDAO;
import eu.norvonia.db.dao.ParkingDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Creates the ParkingInfo table with the columns that ParkingDAO_Impl reads and writes. Room
 * finds this class by the name of AppDatabase with _Impl appended.
 */
public class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile so that the unlocked first check in parkingDAO sees a DAO that another thread has
   * fully built.
   */
  private volatile ParkingDAO _parkingDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version; the two identical strings passed afterwards are the
    // identity hash and the legacy hash RoomOpenHelper checks.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types and nullability must match validateMigration; dateOfStartParking is
        // the only nullable column, since the other fields of ParkingInfo are primitives.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ParkingInfo` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isParking` INTEGER NOT NULL, `carLatitude` REAL NOT NULL, `carLongitude` REAL NOT NULL, `myLatitude` REAL NOT NULL, `myLongitude` REAL NOT NULL, `dateOfStartParking` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5d9d3c0e4c0c4e8f9c1b1a7e6f2d0b3a\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ParkingInfo`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the callbacks run, so they and the invalidation tracker work on the open
        // database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsParkingInfo = new HashMap<String, TableInfo.Column>(7);
        _columnsParkingInfo.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsParkingInfo.put("isParking", new TableInfo.Column("isParking", "INTEGER", true, 0));
        _columnsParkingInfo.put("carLatitude", new TableInfo.Column("carLatitude", "REAL", true, 0));
        _columnsParkingInfo.put("carLongitude", new TableInfo.Column("carLongitude", "REAL", true, 0));
        _columnsParkingInfo.put("myLatitude", new TableInfo.Column("myLatitude", "REAL", true, 0));
        _columnsParkingInfo.put("myLongitude", new TableInfo.Column("myLongitude", "REAL", true, 0));
        _columnsParkingInfo.put("dateOfStartParking", new TableInfo.Column("dateOfStartParking", "INTEGER", false, 0));
        final TableInfo _infoParkingInfo = new TableInfo("ParkingInfo", _columnsParkingInfo, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // Reads the table's actual schema; if it differs from the expected columns after a
        // migration, opening fails with both descriptions in the message.
        final TableInfo _existingParkingInfo = TableInfo.read(_db, "ParkingInfo");
        if (! _infoParkingInfo.equals(_existingParkingInfo)) {
          throw new IllegalStateException("Migration didn't properly handle ParkingInfo(eu.norvonia.db.entity.ParkingInfo).\n"
                  + " Expected:\n" + _infoParkingInfo + "\n"
                  + " Found:\n" + _existingParkingInfo);
        }
      }
    }, "5d9d3c0e4c0c4e8f9c1b1a7e6f2d0b3a", "5d9d3c0e4c0c4e8f9c1b1a7e6f2d0b3a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "ParkingInfo");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the database was configured to allow main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ParkingInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run in finally, after the transaction has ended, because VACUUM
      // cannot run inside a transaction; the inTransaction check skips it while an outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ParkingDAO parkingDAO() {
    if (_parkingDAO != null) {
      return _parkingDAO;
    } else {
      // Double-checked locking: only early callers take the lock, and the second check keeps two
      // threads from each building a DAO.
      synchronized(this) {
        if(_parkingDAO == null) {
          _parkingDAO = new ParkingDAO_Impl(this);
        }
        return _parkingDAO;
      }
    }
  }
}
