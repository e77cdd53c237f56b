/*
 * Persists and reads back per-key sound analysis records in the analyses_son table through Room.
 * ranger upserts a batch in one transaction, tout maps every row back to an AnalyseSonLocale, and
 * nombreAnalyses returns the row count. Nullable fields travel as SQL NULL in both directions and
 * booleans are stored as the integers 1 and 0. The bind code, the cursor code and the entity's
 * constructor order must therefore stay in step with one another.
 */
package fr.talraria.acemymusic.donnees;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class AnalysesSonDao_Impl implements AnalysesSonDao {
  private final RoomDatabase db;

  /**
   * Shared by every ranger call; holds the 19-column upsert statement and how each entity field is
   * bound.
   */
  private final EntityInsertionAdapter<AnalyseSonLocale> insertionAdapter;

  public AnalysesSonDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<AnalyseSonLocale>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE overwrites a row that clashes on a key or unique constraint instead of
        // failing; the 19 placeholders map one-to-one, in order, to the bind indexes below.
        return "INSERT OR REPLACE INTO `analyses_son` (`cle`,`code`,`version`,`lufs`,`crete`,`dureeMs`,`origine`,`le`,`siteConnu`,`siteDemandeLe`,`pcConnu`,`echecs`,`sv`,`dv`,`tv`,`bpm`,`bpmConfiance`,`dureeReelleMs`,`dureeRas`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AnalyseSonLocale entity) {
        // cle, origine and the primitive fields are bound directly; only the boxed, nullable
        // fields are checked first.
        statement.bindString(1, entity.getCle());
        // The null test must come before binding, because unboxing a null Double or Long would
        // throw a NullPointerException instead of storing NULL.
        if (entity.getCode() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCode());
        }
        statement.bindLong(3, entity.getVersion());
        if (entity.getLufs() == null) {
          statement.bindNull(4);
        } else {
          statement.bindDouble(4, entity.getLufs());
        }
        if (entity.getCrete() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getCrete());
        }
        if (entity.getDureeMs() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getDureeMs());
        }
        statement.bindString(7, entity.getOrigine());
        statement.bindLong(8, entity.getLe());
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0; tout turns them back
        // with a != 0 test.
        _tmp = entity.getSiteConnu() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindLong(10, entity.getSiteDemandeLe());
        final int _tmp_1;
        _tmp_1 = entity.getPcConnu() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        statement.bindLong(12, entity.getEchecs());
        statement.bindLong(13, entity.getSv());
        statement.bindLong(14, entity.getDv());
        statement.bindLong(15, entity.getTv());
        if (entity.getBpm() == null) {
          statement.bindNull(16);
        } else {
          statement.bindDouble(16, entity.getBpm());
        }
        if (entity.getBpmConfiance() == null) {
          statement.bindNull(17);
        } else {
          statement.bindDouble(17, entity.getBpmConfiance());
        }
        if (entity.getDureeReelleMs() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getDureeReelleMs());
        }
        final int _tmp_2;
        _tmp_2 = entity.getDureeRas() ? 1 : 0;
        statement.bindLong(19, _tmp_2);
      }
    };
  }

  @Override
  public void ranger(@NonNull final List<AnalyseSonLocale> analyses) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure on any element also rolls back
      // the elements written before it.
      this.insertionAdapter.insert(analyses);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  @NonNull
  public List<AnalyseSonLocale> tout() {
    final String _sql = "SELECT * FROM analyses_son";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room's guard against running this blocking query while a suspending transaction is in
    // progress.
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // Each column index is looked up by name once, ahead of the loop; if the table lacks one of
      // these columns this throws before any row is read.
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLufs = CursorUtil.getColumnIndexOrThrow(_cursor, "lufs");
      final int _cursorIndexOfCrete = CursorUtil.getColumnIndexOrThrow(_cursor, "crete");
      final int _cursorIndexOfDureeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dureeMs");
      final int _cursorIndexOfOrigine = CursorUtil.getColumnIndexOrThrow(_cursor, "origine");
      final int _cursorIndexOfLe = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
      final int _cursorIndexOfSiteConnu = CursorUtil.getColumnIndexOrThrow(_cursor, "siteConnu");
      final int _cursorIndexOfSiteDemandeLe = CursorUtil.getColumnIndexOrThrow(_cursor, "siteDemandeLe");
      final int _cursorIndexOfPcConnu = CursorUtil.getColumnIndexOrThrow(_cursor, "pcConnu");
      final int _cursorIndexOfEchecs = CursorUtil.getColumnIndexOrThrow(_cursor, "echecs");
      final int _cursorIndexOfSv = CursorUtil.getColumnIndexOrThrow(_cursor, "sv");
      final int _cursorIndexOfDv = CursorUtil.getColumnIndexOrThrow(_cursor, "dv");
      final int _cursorIndexOfTv = CursorUtil.getColumnIndexOrThrow(_cursor, "tv");
      final int _cursorIndexOfBpm = CursorUtil.getColumnIndexOrThrow(_cursor, "bpm");
      final int _cursorIndexOfBpmConfiance = CursorUtil.getColumnIndexOrThrow(_cursor, "bpmConfiance");
      final int _cursorIndexOfDureeReelleMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dureeReelleMs");
      final int _cursorIndexOfDureeRas = CursorUtil.getColumnIndexOrThrow(_cursor, "dureeRas");
      // Sized to the row count up front; an empty table gives an empty list.
      final List<AnalyseSonLocale> _result = new ArrayList<AnalyseSonLocale>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AnalyseSonLocale _item;
        final String _item_cle;
        _item_cle = _cursor.getString(_cursorIndexOfCle);
        final String _item_code;
        // The isNull check keeps NULL distinct from a stored value: without it, getDouble or
        // getLong on a NULL cell yields 0, so a missing lufs would come back as 0.0.
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _item_code = null;
        } else {
          _item_code = _cursor.getString(_cursorIndexOfCode);
        }
        final int _item_version;
        _item_version = _cursor.getInt(_cursorIndexOfVersion);
        final Double _item_lufs;
        if (_cursor.isNull(_cursorIndexOfLufs)) {
          _item_lufs = null;
        } else {
          _item_lufs = _cursor.getDouble(_cursorIndexOfLufs);
        }
        final Double _item_crete;
        if (_cursor.isNull(_cursorIndexOfCrete)) {
          _item_crete = null;
        } else {
          _item_crete = _cursor.getDouble(_cursorIndexOfCrete);
        }
        final Long _item_dureeMs;
        if (_cursor.isNull(_cursorIndexOfDureeMs)) {
          _item_dureeMs = null;
        } else {
          _item_dureeMs = _cursor.getLong(_cursorIndexOfDureeMs);
        }
        final String _item_origine;
        _item_origine = _cursor.getString(_cursorIndexOfOrigine);
        final long _item_le;
        _item_le = _cursor.getLong(_cursorIndexOfLe);
        final boolean _item_siteConnu;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSiteConnu);
        // Any nonzero value reads as true, so a stored 2 would become true and be written back as
        // 1 by ranger.
        _item_siteConnu = _tmp != 0;
        final long _item_siteDemandeLe;
        _item_siteDemandeLe = _cursor.getLong(_cursorIndexOfSiteDemandeLe);
        final boolean _item_pcConnu;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPcConnu);
        _item_pcConnu = _tmp_1 != 0;
        final int _item_echecs;
        _item_echecs = _cursor.getInt(_cursorIndexOfEchecs);
        final int _item_sv;
        _item_sv = _cursor.getInt(_cursorIndexOfSv);
        final int _item_dv;
        _item_dv = _cursor.getInt(_cursorIndexOfDv);
        final int _item_tv;
        _item_tv = _cursor.getInt(_cursorIndexOfTv);
        final Double _item_bpm;
        if (_cursor.isNull(_cursorIndexOfBpm)) {
          _item_bpm = null;
        } else {
          _item_bpm = _cursor.getDouble(_cursorIndexOfBpm);
        }
        final Double _item_bpmConfiance;
        if (_cursor.isNull(_cursorIndexOfBpmConfiance)) {
          _item_bpmConfiance = null;
        } else {
          _item_bpmConfiance = _cursor.getDouble(_cursorIndexOfBpmConfiance);
        }
        final Long _item_dureeReelleMs;
        if (_cursor.isNull(_cursorIndexOfDureeReelleMs)) {
          _item_dureeReelleMs = null;
        } else {
          _item_dureeReelleMs = _cursor.getLong(_cursorIndexOfDureeReelleMs);
        }
        final boolean _item_dureeRas;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDureeRas);
        _item_dureeRas = _tmp_2 != 0;
        // Arguments must follow the constructor's parameter order, which here matches the column
        // order of the insert statement.
        _item = new AnalyseSonLocale(_item_cle,_item_code,_item_version,_item_lufs,_item_crete,_item_dureeMs,_item_origine,_item_le,_item_siteConnu,_item_siteDemandeLe,_item_pcConnu,_item_echecs,_item_sv,_item_dv,_item_tv,_item_bpm,_item_bpmConfiance,_item_dureeReelleMs,_item_dureeRas);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the pooled query released whether mapping succeeds or throws.
      _statement.release();
    }
  }

  @Override
  public int nombreAnalyses() {
    // Every row is counted, including rows stored with a NULL code.
    final String _sql = "SELECT COUNT(*) FROM analyses_son";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns a single row even for an empty table, holding 0; the else branch only
      // covers a cursor that comes back with no rows at all.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, since every field maps to a native SQLite type or to a 0/1
    // integer.
    return Collections.emptyList();
  }
}
