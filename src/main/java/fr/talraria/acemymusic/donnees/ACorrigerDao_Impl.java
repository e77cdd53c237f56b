/*
 * Reads and writes rows of the a_corriger table through a Room database. Batch writes go through
 * one insertion adapter that upserts each row. Bulk deletes build an IN list sized to the id
 * count. The combined call wraps the interface's default logic in one transaction, so a failure
 * part way leaves the table as it was.
 */
package fr.talraria.acemymusic.donnees;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ACorrigerDao_Impl implements ACorrigerDao {
  private final RoomDatabase db;

  /**
   * Built once in the constructor and reused for every batch; it holds the upsert SQL and how each
   * column is bound.
   */
  private final EntityInsertionAdapter<LigneACorriger> insertionAdapter;

  public ACorrigerDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<LigneACorriger>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row that clashes with an existing one on a key or unique constraint
        // overwrite it instead of raising an error.
        return "INSERT OR REPLACE INTO `a_corriger` (`id`,`raisons`,`etat`,`le`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LigneACorriger entity) {
        // Indexes are 1-based and follow the column list above: id, raisons, etat, le.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getRaisons());
        statement.bindString(3, entity.getEtat());
        statement.bindLong(4, entity.getLe());
      }
    };
  }

  @Override
  public void ecrire(@NonNull final List<LigneACorriger> lignes) {
    this.db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls back every
    // row of the batch, not just the failing one.
    this.db.beginTransaction();
    try {
      this.insertionAdapter.insert(lignes);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void appliquer(@NonNull final List<LigneACorriger> ecrites,
      @NonNull final List<Long> retirees) {
    this.db.beginTransaction();
    try {
      // The work itself lives in the interface's default implementation; this outer transaction
      // makes everything it does on this database commit or roll back together.
      ACorrigerDao.DefaultImpls.appliquer(ACorrigerDao_Impl.this, ecrites, retirees);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  @NonNull
  public List<LigneACorriger> toutes() {
    final String _sql = "SELECT * FROM a_corriger";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // Columns are located by name once, before the loop, so the table's column order does not
      // matter; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRaisons = CursorUtil.getColumnIndexOrThrow(_cursor, "raisons");
      final int _cursorIndexOfEtat = CursorUtil.getColumnIndexOrThrow(_cursor, "etat");
      final int _cursorIndexOfLe = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
      final List<LigneACorriger> _result = new ArrayList<LigneACorriger>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LigneACorriger _item;
        final long _item_id;
        _item_id = _cursor.getLong(_cursorIndexOfId);
        final String _item_raisons;
        _item_raisons = _cursor.getString(_cursorIndexOfRaisons);
        final String _item_etat;
        _item_etat = _cursor.getString(_cursorIndexOfEtat);
        final long _item_le;
        _item_le = _cursor.getLong(_cursorIndexOfLe);
        _item = new LigneACorriger(_item_id,_item_raisons,_item_etat,_item_le);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the query released back to Room's pool even when reading throws.
      _statement.release();
    }
  }

  @Override
  public void retirer(@NonNull final List<Long> ids) {
    this.db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM a_corriger WHERE id IN (");
    // One placeholder per id: for ids [4, 9] the SQL becomes DELETE FROM a_corriger WHERE id IN
    // (?,?), with 4 bound at index 1 and 9 at index 2.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = this.db.compileStatement(_sql);
    int _argIndex = 1;
    for (long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
