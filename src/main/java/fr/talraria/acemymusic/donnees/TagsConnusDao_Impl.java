/*
 * Caches `TagsConnusLocal` rows in `tags_connus`, keyed by a numeric id with a tags string and an
 * `le` value. `garder` upserts a list with INSERT OR REPLACE in one transaction, `tous` reads
 * everything back, and `oublier` deletes a given set of ids. Because `oublier` takes a variable
 * number of ids, it compiles a fresh statement on each call instead of reusing a shared one.
 */
package fr.talraria.acemymusic.donnees;

import android.database.Cursor;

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

public final class TagsConnusDao_Impl implements TagsConnusDao {
  private final RoomDatabase db;
  private final EntityInsertionAdapter<TagsConnusLocal> tagsInsertionAdapter;

  public TagsConnusDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.tagsInsertionAdapter = new EntityInsertionAdapter<TagsConnusLocal>(db) {
      @Override
      protected String createQuery() {
        // REPLACE means that saving an existing id again overwrites its tags and `le`.
        return "INSERT OR REPLACE INTO `tags_connus` (`id`,`tags`,`le`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final TagsConnusLocal entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTags());
        statement.bindLong(3, entity.getLe());
      }
    };
  }

  @Override
  public void garder(final List<TagsConnusLocal> l) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // The whole batch commits together, or rolls back if any insert throws.
      this.tagsInsertionAdapter.insert(l);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public List<TagsConnusLocal> tous() {
    // Returns rows in no guaranteed order, or an empty list if nothing is stored.
    final String _sql = "SELECT * FROM tags_connus";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfLe = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
      final List<TagsConnusLocal> _result = new ArrayList<TagsConnusLocal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TagsConnusLocal _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpTags;
        _tmpTags = _cursor.getString(_cursorIndexOfTags);
        final long _tmpLe;
        _tmpLe = _cursor.getLong(_cursorIndexOfLe);
        _item = new TagsConnusLocal(_tmpId,_tmpTags,_tmpLe);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void oublier(final List<Long> ids) {
    this.db.assertNotSuspendingTransaction();
    // Builds one `?` per id. For example, ids [4, 9] give `DELETE FROM tags_connus WHERE id IN
    // (?,?)`, with 4 bound at index 1 and 9 at index 2.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM tags_connus WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled on every call, because the SQL text changes with the number of ids.
    final SupportSQLiteStatement _stmt = this.db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      // Each `Long` is unboxed here, so a null element throws NullPointerException before the
      // transaction starts.
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    this.db.beginTransaction();
    try {
      // The delete count is discarded, and ids that are not present are simply skipped.
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  /**
   * No type converters are involved, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
