/*
 * Saves and reads TitreValide rows in the SQLite table valides through Room. ajouter writes one
 * row in its own transaction and replaces any row that conflicts on a primary or unique key. tous
 * reads every row back into a list. Both use the RoomDatabase passed to the constructor, and both
 * refuse to run inside a suspending transaction.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ValidesDao_Impl implements ValidesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TitreValide> __insertionAdapterOfTitreValide;

  public ValidesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTitreValide = new EntityInsertionAdapter<TitreValide>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `valides` (`cle`,`artiste`,`titre`,`station`,`le`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, TitreValide value) {
        stmt.bindString(1, value.getCle());
        stmt.bindString(2, value.getArtiste());
        stmt.bindString(3, value.getTitre());
        stmt.bindString(4, value.getStation());
        stmt.bindLong(5, value.getLe());
      }
    };
  }

  @Override
  public void ajouter(final TitreValide t) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in finally rolls the insert back unless setTransactionSuccessful was reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTitreValide.insert(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TitreValide> tous() {
    final String _sql = "SELECT * FROM valides";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are found by column name, so SELECT * works whatever the table's column order; a
      // missing column throws before any row is read.
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final int _cursorIndexOfStation = CursorUtil.getColumnIndexOrThrow(_cursor, "station");
      final int _cursorIndexOfLe = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
      // The row count is only a capacity hint; an empty table yields an empty list, not null.
      final List<TitreValide> _result = new ArrayList<TitreValide>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TitreValide _item;
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(_cursorIndexOfArtiste);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(_cursorIndexOfTitre);
        final String _tmpStation;
        _tmpStation = _cursor.getString(_cursorIndexOfStation);
        final long _tmpLe;
        _tmpLe = _cursor.getLong(_cursorIndexOfLe);
        _item = new TitreValide(_tmpCle,_tmpArtiste,_tmpTitre,_tmpStation,_tmpLe);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if building a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Every column maps to a String or a long, so no converters are listed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
