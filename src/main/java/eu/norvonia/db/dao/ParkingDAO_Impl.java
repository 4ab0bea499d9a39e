/*
 * Implements ParkingDAO against a RoomDatabase for the ParkingInfo table. The constructor builds
 * one insert, one delete and one update adapter, each binding a ParkingInfo's fields to numbered
 * SQL placeholders, and each write method runs its adapter inside its own transaction. Each read
 * method acquires a pooled RoomSQLiteQuery as soon as it is called and returns a Single over a
 * Callable. That Callable runs the query on every subscription, maps cursor columns back into
 * ParkingInfo objects (converting timestamps through DateConverter) and closes the cursor, while
 * the statement is released only when the Callable is finalized.
 */
package eu.norvonia.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import eu.norvonia.db.converter.DateConverter;
import eu.norvonia.db.entity.ParkingInfo;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class ParkingDAO_Impl implements ParkingDAO {
  /**
   * Database every adapter and query runs against; the write methods also use it to begin and end
   * their transactions.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insertParkingInfo call; the two fields below
   * follow the same pattern for delete and update.
   */
  private final EntityInsertionAdapter __insertionAdapterOfParkingInfo;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfParkingInfo;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfParkingInfo;

  /**
   * Only builds the three write adapters; no SQL runs until a DAO method is called.
   */
  public ParkingDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfParkingInfo = new EntityInsertionAdapter<ParkingInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes NULL in place of a uid of 0 and any other uid as given; OR REPLACE
        // then deletes any existing row whose unique or primary key collides before inserting, so
        // an insert with an existing uid overwrites that row.
        return "INSERT OR REPLACE INTO `ParkingInfo`(`uid`,`isParking`,`carLatitude`,`carLongitude`,`myLatitude`,`myLongitude`,`dateOfStartParking`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParkingInfo value) {
        // Placeholder numbers follow the column list in createQuery, uid at 1 through
        // dateOfStartParking at 7; reordering either side without the other stores values in the
        // wrong columns.
        stmt.bindLong(1, value.uid);
        final int _tmp;
        // isParking is stored as the integer 1 or 0; the readers below turn any non-zero value
        // back into true.
        _tmp = value.isParking() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindDouble(3, value.getCarLatitude());
        stmt.bindDouble(4, value.getCarLongitude());
        stmt.bindDouble(5, value.getMyLatitude());
        stmt.bindDouble(6, value.getMyLongitude());
        // The converter yields a boxed Long that may be null, and bindLong takes a primitive, so
        // null is bound as SQL NULL rather than unboxed.
        final Long _tmp_1 = DateConverter.dateToTimestamp(value.getDateOfStartParking());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfParkingInfo = new EntityDeletionOrUpdateAdapter<ParkingInfo>(__db) {
      @Override
      public String createQuery() {
        // Only the uid identifies the row to delete; the other fields of the passed object play no
        // part.
        return "DELETE FROM `ParkingInfo` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParkingInfo value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfParkingInfo = new EntityDeletionOrUpdateAdapter<ParkingInfo>(__db) {
      @Override
      public String createQuery() {
        // Both placeholder 1 and placeholder 8 receive value.uid, so the key never changes and the
        // other six columns are overwritten on the row with that uid; a uid with no row updates
        // nothing.
        return "UPDATE OR REPLACE `ParkingInfo` SET `uid` = ?,`isParking` = ?,`carLatitude` = ?,`carLongitude` = ?,`myLatitude` = ?,`myLongitude` = ?,`dateOfStartParking` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ParkingInfo value) {
        stmt.bindLong(1, value.uid);
        final int _tmp;
        _tmp = value.isParking() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindDouble(3, value.getCarLatitude());
        stmt.bindDouble(4, value.getCarLongitude());
        stmt.bindDouble(5, value.getMyLatitude());
        stmt.bindDouble(6, value.getMyLongitude());
        final Long _tmp_1 = DateConverter.dateToTimestamp(value.getDateOfStartParking());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        // Placeholder 8 feeds the WHERE clause; left unbound it would be NULL, and uid = NULL
        // matches no row.
        stmt.bindLong(8, value.uid);
      }
    };
  }

  @Override
  public void insertParkingInfo(ParkingInfo parkingInfo) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the write back; on success endTransaction commits it.
    __db.beginTransaction();
    try {
      __insertionAdapterOfParkingInfo.insert(parkingInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteParkingInfo(ParkingInfo parkingInfo) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, but it is dropped here, so a caller cannot tell
      // whether any row matched the uid.
      __deletionAdapterOfParkingInfo.handle(parkingInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateParkingInfo(ParkingInfo parkingInfo) {
    __db.beginTransaction();
    try {
      // As with delete, the count of updated rows is not passed back to the caller.
      __updateAdapterOfParkingInfo.handle(parkingInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<ParkingInfo> getParkingInfo() {
    final String _sql = "SELECT * FROM ParkingInfo";
    // The statement takes no arguments; the cursor is closed after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // fromCallable defers the query until subscription, and each subscriber runs it again on
    // whatever thread the Single is subscribed on, reusing the one statement acquired above.
    return Single.fromCallable(new Callable<ParkingInfo>() {
      @Override
      public ParkingInfo call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are resolved by name on each run, so a column missing from the table
          // throws IllegalArgumentException before any row is read.
          final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
          final int _cursorIndexOfIsParking = _cursor.getColumnIndexOrThrow("isParking");
          final int _cursorIndexOfCarLatitude = _cursor.getColumnIndexOrThrow("carLatitude");
          final int _cursorIndexOfCarLongitude = _cursor.getColumnIndexOrThrow("carLongitude");
          final int _cursorIndexOfMyLatitude = _cursor.getColumnIndexOrThrow("myLatitude");
          final int _cursorIndexOfMyLongitude = _cursor.getColumnIndexOrThrow("myLongitude");
          final int _cursorIndexOfDateOfStartParking = _cursor.getColumnIndexOrThrow("dateOfStartParking");
          final ParkingInfo _result;
          // Only the first row the cursor yields is mapped; with no ORDER BY, SQLite does not fix
          // which row that is when the table holds several.
          if(_cursor.moveToFirst()) {
            _result = new ParkingInfo();
            _result.uid = _cursor.getLong(_cursorIndexOfUid);
            final boolean _tmpIsParking;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsParking);
            _tmpIsParking = _tmp != 0;
            _result.setParking(_tmpIsParking);
            final double _tmpCarLatitude;
            _tmpCarLatitude = _cursor.getDouble(_cursorIndexOfCarLatitude);
            _result.setCarLatitude(_tmpCarLatitude);
            final double _tmpCarLongitude;
            _tmpCarLongitude = _cursor.getDouble(_cursorIndexOfCarLongitude);
            _result.setCarLongitude(_tmpCarLongitude);
            final double _tmpMyLatitude;
            _tmpMyLatitude = _cursor.getDouble(_cursorIndexOfMyLatitude);
            _result.setMyLatitude(_tmpMyLatitude);
            final double _tmpMyLongitude;
            _tmpMyLongitude = _cursor.getDouble(_cursorIndexOfMyLongitude);
            _result.setMyLongitude(_tmpMyLongitude);
            final Date _tmpDateOfStartParking;
            final Long _tmp_1;
            // getLong cannot return null, so a NULL column is detected first and passed to
            // fromTimestamp as a null Long.
            if (_cursor.isNull(_cursorIndexOfDateOfStartParking)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfDateOfStartParking);
            }
            _tmpDateOfStartParking = DateConverter.fromTimestamp(_tmp_1);
            _result.setDateOfStartParking(_tmpDateOfStartParking);
          } else {
            _result = null;
          }
          // An RxJava Single cannot emit null, so an empty table becomes an
          // EmptyResultSetException error carrying the SQL text instead.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every subscription runs the statement again, so it goes back to the pool only with the
      // Callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<ParkingInfo>> getAllParkingInfo() {
    final String _sql = "SELECT * FROM ParkingInfo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<ParkingInfo>>() {
      @Override
      public List<ParkingInfo> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
          final int _cursorIndexOfIsParking = _cursor.getColumnIndexOrThrow("isParking");
          final int _cursorIndexOfCarLatitude = _cursor.getColumnIndexOrThrow("carLatitude");
          final int _cursorIndexOfCarLongitude = _cursor.getColumnIndexOrThrow("carLongitude");
          final int _cursorIndexOfMyLatitude = _cursor.getColumnIndexOrThrow("myLatitude");
          final int _cursorIndexOfMyLongitude = _cursor.getColumnIndexOrThrow("myLongitude");
          final int _cursorIndexOfDateOfStartParking = _cursor.getColumnIndexOrThrow("dateOfStartParking");
          // The list is pre-sized from the row count; an empty table gives an empty list, which is
          // emitted normally rather than as an error.
          final List<ParkingInfo> _result = new ArrayList<ParkingInfo>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row once, the first
          // included, adding them in cursor order.
          while(_cursor.moveToNext()) {
            final ParkingInfo _item;
            _item = new ParkingInfo();
            _item.uid = _cursor.getLong(_cursorIndexOfUid);
            final boolean _tmpIsParking;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsParking);
            _tmpIsParking = _tmp != 0;
            _item.setParking(_tmpIsParking);
            final double _tmpCarLatitude;
            _tmpCarLatitude = _cursor.getDouble(_cursorIndexOfCarLatitude);
            _item.setCarLatitude(_tmpCarLatitude);
            final double _tmpCarLongitude;
            _tmpCarLongitude = _cursor.getDouble(_cursorIndexOfCarLongitude);
            _item.setCarLongitude(_tmpCarLongitude);
            final double _tmpMyLatitude;
            _tmpMyLatitude = _cursor.getDouble(_cursorIndexOfMyLatitude);
            _item.setMyLatitude(_tmpMyLatitude);
            final double _tmpMyLongitude;
            _tmpMyLongitude = _cursor.getDouble(_cursorIndexOfMyLongitude);
            _item.setMyLongitude(_tmpMyLongitude);
            final Date _tmpDateOfStartParking;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfDateOfStartParking)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfDateOfStartParking);
            }
            _tmpDateOfStartParking = DateConverter.fromTimestamp(_tmp_1);
            _item.setDateOfStartParking(_tmpDateOfStartParking);
            _result.add(_item);
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<ParkingInfo> getParkingInfoById(long uid) {
    final String _sql = "SELECT * FROM ParkingInfo WHERE uid LIKE ?";
    // uid is bound once, here, when the method is called, so every subscription to the returned
    // Single queries the same value.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    return Single.fromCallable(new Callable<ParkingInfo>() {
      @Override
      public ParkingInfo call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
          final int _cursorIndexOfIsParking = _cursor.getColumnIndexOrThrow("isParking");
          final int _cursorIndexOfCarLatitude = _cursor.getColumnIndexOrThrow("carLatitude");
          final int _cursorIndexOfCarLongitude = _cursor.getColumnIndexOrThrow("carLongitude");
          final int _cursorIndexOfMyLatitude = _cursor.getColumnIndexOrThrow("myLatitude");
          final int _cursorIndexOfMyLongitude = _cursor.getColumnIndexOrThrow("myLongitude");
          final int _cursorIndexOfDateOfStartParking = _cursor.getColumnIndexOrThrow("dateOfStartParking");
          final ParkingInfo _result;
          // Mapping mirrors getParkingInfo: the first matching row becomes the result, and a uid
          // with no row ends in EmptyResultSetException.
          if(_cursor.moveToFirst()) {
            _result = new ParkingInfo();
            _result.uid = _cursor.getLong(_cursorIndexOfUid);
            final boolean _tmpIsParking;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsParking);
            _tmpIsParking = _tmp != 0;
            _result.setParking(_tmpIsParking);
            final double _tmpCarLatitude;
            _tmpCarLatitude = _cursor.getDouble(_cursorIndexOfCarLatitude);
            _result.setCarLatitude(_tmpCarLatitude);
            final double _tmpCarLongitude;
            _tmpCarLongitude = _cursor.getDouble(_cursorIndexOfCarLongitude);
            _result.setCarLongitude(_tmpCarLongitude);
            final double _tmpMyLatitude;
            _tmpMyLatitude = _cursor.getDouble(_cursorIndexOfMyLatitude);
            _result.setMyLatitude(_tmpMyLatitude);
            final double _tmpMyLongitude;
            _tmpMyLongitude = _cursor.getDouble(_cursorIndexOfMyLongitude);
            _result.setMyLongitude(_tmpMyLongitude);
            final Date _tmpDateOfStartParking;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfDateOfStartParking)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfDateOfStartParking);
            }
            _tmpDateOfStartParking = DateConverter.fromTimestamp(_tmp_1);
            _result.setDateOfStartParking(_tmpDateOfStartParking);
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when the empty-result check throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
