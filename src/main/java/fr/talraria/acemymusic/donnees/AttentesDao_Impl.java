/*
 * Keeps AttenteRattachement entries in the Room table `attentes`: ajouter inserts or replaces one
 * entry, retirer deletes by cle, purger deletes entries whose depuis is below a threshold, and
 * actives lists those at or above it. Because purger uses < and actives uses >=, the same
 * threshold splits the rows with no overlap. For example, with depuis values 100 and 200 and a
 * threshold of 150, purger removes 100 and actives returns 200; with a threshold of 200, the 200
 * row is kept and returned. Writes run in their own transactions.
 */
package fr.talraria.acemymusic.donnees;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AttentesDao_Impl implements AttentesDao {
  private final RoomDatabase __db;

  // Reused insert helper whose placeholder order must match its bind method.
  private final EntityInsertionAdapter<AttenteRattachement> __insertionAdapterOfAttenteRattachement;

  private final SharedSQLiteStatement __preparedStmtOfRetirer;

  private final SharedSQLiteStatement __preparedStmtOfPurger;

  public AttentesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttenteRattachement = new EntityInsertionAdapter<AttenteRattachement>(__db) {
      @Override
      protected String createQuery() {
        // An entry with a key that already exists is overwritten, so re-adding the same cle
        // refreshes artiste, titre, depuis and appli.
        return "INSERT OR REPLACE INTO `attentes` (`cle`,`artiste`,`titre`,`depuis`,`appli`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, AttenteRattachement value) {
        // All five values are bound without null checks, so the entity getters are expected to
        // return non-null values.
        stmt.bindString(1, value.getCle());
        stmt.bindString(2, value.getArtiste());
        stmt.bindString(3, value.getTitre());
        stmt.bindLong(4, value.getDepuis());
        stmt.bindString(5, value.getAppli());
      }
    };
    this.__preparedStmtOfRetirer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM attentes WHERE cle = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPurger = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM attentes WHERE depuis < ?";
        return _query;
      }
    };
  }

  @Override
  public void ajouter(final AttenteRattachement attente) {
    // Blocking insert that refuses to run inside a suspending Room transaction. The change is
    // rolled back if insert throws before setTransactionSuccessful.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAttenteRattachement.insert(attente);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void retirer(final String cle) {
    // The shared delete statement is bound, run in a transaction and returned to its holder in the
    // outer finally. A cle that matches nothing deletes nothing.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRetirer.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, cle);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRetirer.release(_stmt);
    }
  }

  @Override
  public void purger(final long avant) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPurger.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, avant);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfPurger.release(_stmt);
    }
  }

  @Override
  public List<AttenteRattachement> actives(final long depuis) {
    final String _sql = "SELECT * FROM attentes WHERE depuis >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, depuis);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name before reading any row; a missing column throws.
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final int _cursorIndexOfDepuis = CursorUtil.getColumnIndexOrThrow(_cursor, "depuis");
      final int _cursorIndexOfAppli = CursorUtil.getColumnIndexOrThrow(_cursor, "appli");
      final List<AttenteRattachement> _result = new ArrayList<AttenteRattachement>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AttenteRattachement _item;
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(_cursorIndexOfArtiste);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(_cursorIndexOfTitre);
        final long _tmpDepuis;
        _tmpDepuis = _cursor.getLong(_cursorIndexOfDepuis);
        final String _tmpAppli;
        _tmpAppli = _cursor.getString(_cursorIndexOfAppli);
        _item = new AttenteRattachement(_tmpCle,_tmpArtiste,_tmpTitre,_tmpDepuis,_tmpAppli);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on both normal return and exception.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed; every column maps to a String or a long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
