/*
 * Persists `PassageParleLocal` entries in `passages_parles` and reads them all back. Writes are
 * INSERT OR REPLACE batches in one transaction, so an entry that conflicts on a key replaces the
 * stored one. The two boundary values may be absent, and NULL stands for them in both directions.
 */
package fr.talraria.acemymusic.donnees;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PassagesParlesDao_Impl implements PassagesParlesDao {
  private final RoomDatabase db;
  private final EntityInsertionAdapter<PassageParleLocal> passageInsertionAdapter;

  public PassagesParlesDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.passageInsertionAdapter = new EntityInsertionAdapter<PassageParleLocal>(db) {
      @Override
      protected String createQuery() {
        // On a key conflict, REPLACE removes the old row and inserts the new one, so the stored
        // `version` and `le` are those of the last write.
        return "INSERT OR REPLACE INTO `passages_parles` (`cle`,`version`,`finOuverture`,`debutFermeture`,`le`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final PassageParleLocal entity) {
        statement.bindString(1, entity.getCle());
        statement.bindLong(2, entity.getVersion());
        // `finOuverture` and `debutFermeture` are nullable Doubles. Binding SQL NULL keeps
        // "absent" distinct from 0.0, and `tous` restores null through `isNull`.
        if (entity.getFinOuverture() == null) {
          statement.bindNull(3);
        } else {
          statement.bindDouble(3, entity.getFinOuverture());
        }
        if (entity.getDebutFermeture() == null) {
          statement.bindNull(4);
        } else {
          statement.bindDouble(4, entity.getDebutFermeture());
        }
        // `le` is stored as an integer and comes back as a long.
        statement.bindLong(5, entity.getLe());
      }
    };
  }

  @Override
  public void ranger(final List<PassageParleLocal> l) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // The list is inserted in a single transaction, so an exception on any element rolls back
      // the earlier ones too.
      this.passageInsertionAdapter.insert(l);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public List<PassageParleLocal> tous() {
    // Returns every stored passage in no guaranteed order, or an empty list when the table is
    // empty.
    final String _sql = "SELECT * FROM passages_parles";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFinOuverture = CursorUtil.getColumnIndexOrThrow(_cursor, "finOuverture");
      final int _cursorIndexOfDebutFermeture = CursorUtil.getColumnIndexOrThrow(_cursor, "debutFermeture");
      final int _cursorIndexOfLe = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
      final List<PassageParleLocal> _result = new ArrayList<PassageParleLocal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PassageParleLocal _item;
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        final int _tmpVersion;
        // `version` is read with `getInt`, matching its int field, although it is bound with
        // `bindLong`.
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final Double _tmpFinOuverture;
        if (_cursor.isNull(_cursorIndexOfFinOuverture)) {
          _tmpFinOuverture = null;
        } else {
          _tmpFinOuverture = _cursor.getDouble(_cursorIndexOfFinOuverture);
        }
        final Double _tmpDebutFermeture;
        if (_cursor.isNull(_cursorIndexOfDebutFermeture)) {
          _tmpDebutFermeture = null;
        } else {
          _tmpDebutFermeture = _cursor.getDouble(_cursorIndexOfDebutFermeture);
        }
        final long _tmpLe;
        _tmpLe = _cursor.getLong(_cursorIndexOfLe);
        _item = new PassageParleLocal(_tmpCle,_tmpVersion,_tmpFinOuverture,_tmpDebutFermeture,_tmpLe);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the query returned to its pool in finally, whether or not the
      // mapping succeeds.
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
