/*
 * Keeps a cache of `MorceauLocal` entries in the `locaux` table: bulk insert, delete-all,
 * read-all, and a `remplacer` that runs the interface's own default body inside one transaction.
 * Inserts use INSERT OR REPLACE, so a row that conflicts on a key is overwritten rather than
 * rejected. Every write happens inside a transaction, so a failure partway through a list rolls
 * back the whole batch.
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

public final class LocauxDao_Impl implements LocauxDao {
  private final RoomDatabase db;
  private final EntityInsertionAdapter<MorceauLocal> morceauInsertionAdapter;
  private final SharedSQLiteStatement viderStatement;

  public LocauxDao_Impl(final RoomDatabase db) {
    this.db = db;
    // Binds `cle`, `morceau`, `artiste` and `titre` at indexes 1 to 4, in the same order as the
    // column list. The strings are bound without a null check.
    this.morceauInsertionAdapter = new EntityInsertionAdapter<MorceauLocal>(db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `locaux` (`cle`,`morceau`,`artiste`,`titre`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final MorceauLocal entity) {
        statement.bindString(1, entity.getCle());
        statement.bindLong(2, entity.getMorceau());
        statement.bindString(3, entity.getArtiste());
        statement.bindString(4, entity.getTitre());
      }
    };
    this.viderStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM locaux";
        return _query;
      }
    };
  }

  @Override
  public void ajouterTous(final List<MorceauLocal> l) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // The whole list is inserted under one transaction, so either all the rows land or none do.
      this.morceauInsertionAdapter.insert(l);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void remplacer(final List<MorceauLocal> l) {
    // This method opens no transaction check of its own. Instead it wraps the default `remplacer`
    // body, which receives this object, so every DAO call that body makes joins this single outer
    // transaction and commits or rolls back with it.
    this.db.beginTransaction();
    try {
      LocauxDao.DefaultImpls.remplacer(LocauxDao_Impl.this, l);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void vider() {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.viderStatement.acquire();
    try {
      this.db.beginTransaction();
      try {
        // The number of deleted rows is ignored, and an empty table is not an error.
        _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.viderStatement.release(_stmt);
    }
  }

  @Override
  public List<MorceauLocal> tous() {
    // The query has no ORDER BY, so callers must not rely on the order of the rows.
    final String _sql = "SELECT * FROM locaux";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _cursorIndexOfMorceau = CursorUtil.getColumnIndexOrThrow(_cursor, "morceau");
      final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final List<MorceauLocal> _result = new ArrayList<MorceauLocal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MorceauLocal _item;
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        final long _tmpMorceau;
        _tmpMorceau = _cursor.getLong(_cursorIndexOfMorceau);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(_cursorIndexOfArtiste);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(_cursorIndexOfTitre);
        // `morceau` is read as a long to match the `bindLong` on insert.
        _item = new MorceauLocal(_tmpCle,_tmpMorceau,_tmpArtiste,_tmpTitre);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
