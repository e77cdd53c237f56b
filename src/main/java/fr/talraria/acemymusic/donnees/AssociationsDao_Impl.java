/*
 * Stores and reads AssociationLocale rows in the Room table `associations` through a RoomDatabase
 * passed in by the caller. ajouter inserts or replaces a whole row, retirer deletes by cle, and
 * remplacerCle rewrites every cleAudio that equals one value to another and reports how many rows
 * changed. Each write runs inside its own transaction and commits only if the statement completes.
 * The reads toutes and une copy cursor columns, looked up by name, into the eleven-argument
 * AssociationLocale constructor. Reusable statements are borrowed and handed back within each
 * call, so one instance can serve repeated calls.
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
public final class AssociationsDao_Impl implements AssociationsDao {
  // Database that owns every statement and transaction used here; it is supplied by the caller and
  // never replaced.
  private final RoomDatabase __db;

  // Reused insert helper; its createQuery and bind pair below must stay in the same column order.
  private final EntityInsertionAdapter<AssociationLocale> __insertionAdapterOfAssociationLocale;

  // Shared delete statement for retirer, borrowed per call and returned in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfRetirer;

  // Shared update statement for remplacerCle, borrowed and returned the same way as the one above.
  private final SharedSQLiteStatement __preparedStmtOfRemplacerCle;

  // Only builds the statement holders; no SQL runs against the database in the constructor.
  public AssociationsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAssociationLocale = new EntityInsertionAdapter<AssociationLocale>(__db) {
      @Override
      protected String createQuery() {
        // A row that clashes with an existing key or unique constraint is replaced rather than
        // rejected, so ajouter also serves as an update. The eleven placeholders are filled by
        // position in bind below.
        return "INSERT OR REPLACE INTO `associations` (`cle`,`uri`,`le`,`origine`,`confiance`,`source`,`cleAudio`,`dureeMs`,`mbid`,`chromaprint`,`aRetrouver`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, AssociationLocale value) {
        // The first six values are bound with no null check, so these getters are expected to
        // return non-null values.
        stmt.bindString(1, value.getCle());
        stmt.bindString(2, value.getUri());
        stmt.bindLong(3, value.getLe());
        stmt.bindString(4, value.getOrigine());
        stmt.bindString(5, value.getConfiance());
        stmt.bindString(6, value.getSource());
        // Optional columns get an explicit SQL NULL when the field is null, so a replaced row
        // never keeps a stale value.
        if (value.getCleAudio() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCleAudio());
        }
        if (value.getDureeMs() == null) {
          stmt.bindNull(8);
        } else {
          // The Long is unboxed only after the null check above, which avoids a
          // NullPointerException.
          stmt.bindLong(8, value.getDureeMs());
        }
        if (value.getMbid() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMbid());
        }
        if (value.getChromaprint() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getChromaprint());
        }
        // The boolean is stored as 1 or 0; the reads turn any non-zero value back into true.
        final int _tmp = value.getARetrouver() ? 1 : 0;
        stmt.bindLong(11, _tmp);
      }
    };
    this.__preparedStmtOfRetirer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM associations WHERE cle = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemplacerCle = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE associations SET cleAudio = ? WHERE cleAudio = ?";
        return _query;
      }
    };
  }

  @Override
  public void ajouter(final AssociationLocale association) {
    // Rejects calls made from inside a suspending Room transaction, where this blocking call could
    // deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // rolls the insert back.
    try {
      __insertionAdapterOfAssociationLocale.insert(association);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void retirer(final String cle) {
    __db.assertNotSuspendingTransaction();
    // The borrowed statement is bound before the transaction opens; the outer finally returns it
    // even when execution fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRetirer.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, cle);
    try {
      __db.beginTransaction();
      try {
        // The count of deleted rows is ignored, so a cle that matches nothing is a silent no-op.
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
  public int remplacerCle(final String avant, final String apres) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemplacerCle.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, apres);
    _argIndex = 2;
    _stmt.bindString(_argIndex, avant);
    try {
      __db.beginTransaction();
      try {
        // The update count is read before the commit and returned after endTransaction runs in the
        // finally.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRemplacerCle.release(_stmt);
    }
  }

  @Override
  public List<AssociationLocale> toutes() {
    final String _sql = "SELECT * FROM associations";
    // The query takes no arguments, so it is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop, so the column order of SELECT * does
      // not matter. The lookup throws if a column is missing.
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      // The stored column `le` feeds the horodatage value, which is the third constructor
      // argument.
      final int _cursorIndexOfHorodatage = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
      final int _cursorIndexOfOrigine = CursorUtil.getColumnIndexOrThrow(_cursor, "origine");
      final int _cursorIndexOfConfiance = CursorUtil.getColumnIndexOrThrow(_cursor, "confiance");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfCleAudio = CursorUtil.getColumnIndexOrThrow(_cursor, "cleAudio");
      final int _cursorIndexOfDureeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dureeMs");
      final int _cursorIndexOfMbid = CursorUtil.getColumnIndexOrThrow(_cursor, "mbid");
      final int _cursorIndexOfChromaprint = CursorUtil.getColumnIndexOrThrow(_cursor, "chromaprint");
      final int _cursorIndexOfARetrouver = CursorUtil.getColumnIndexOrThrow(_cursor, "aRetrouver");
      // The list is sized from the row count; an empty table gives an empty list, never null.
      final List<AssociationLocale> _result = new ArrayList<AssociationLocale>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AssociationLocale _item;
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final long _tmpHorodatage;
        _tmpHorodatage = _cursor.getLong(_cursorIndexOfHorodatage);
        final String _tmpOrigine;
        _tmpOrigine = _cursor.getString(_cursorIndexOfOrigine);
        final String _tmpConfiance;
        _tmpConfiance = _cursor.getString(_cursorIndexOfConfiance);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final String _tmpCleAudio;
        // Nullable columns are tested with isNull first, so a stored NULL becomes null and not a
        // default value such as 0 or an empty string.
        if (_cursor.isNull(_cursorIndexOfCleAudio)) {
          _tmpCleAudio = null;
        } else {
          _tmpCleAudio = _cursor.getString(_cursorIndexOfCleAudio);
        }
        final Long _tmpDureeMs;
        if (_cursor.isNull(_cursorIndexOfDureeMs)) {
          _tmpDureeMs = null;
        } else {
          _tmpDureeMs = _cursor.getLong(_cursorIndexOfDureeMs);
        }
        final String _tmpMbid;
        if (_cursor.isNull(_cursorIndexOfMbid)) {
          _tmpMbid = null;
        } else {
          _tmpMbid = _cursor.getString(_cursorIndexOfMbid);
        }
        final String _tmpChromaprint;
        if (_cursor.isNull(_cursorIndexOfChromaprint)) {
          _tmpChromaprint = null;
        } else {
          _tmpChromaprint = _cursor.getString(_cursorIndexOfChromaprint);
        }
        final boolean _tmpARetrouver;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfARetrouver);
        // Reverses the 1/0 encoding used by bind: any non-zero integer is read as true.
        _tmpARetrouver = _tmp != 0;
        _item = new AssociationLocale(_tmpCle,_tmpUri,_tmpHorodatage,_tmpOrigine,_tmpConfiance,_tmpSource,_tmpCleAudio,_tmpDureeMs,_tmpMbid,_tmpChromaprint,_tmpARetrouver);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AssociationLocale une(final String cle) {
    final String _sql = "SELECT * FROM associations WHERE cle = ?";
    // Acquired with one bind slot for the cle argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, cle);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfHorodatage = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
      final int _cursorIndexOfOrigine = CursorUtil.getColumnIndexOrThrow(_cursor, "origine");
      final int _cursorIndexOfConfiance = CursorUtil.getColumnIndexOrThrow(_cursor, "confiance");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfCleAudio = CursorUtil.getColumnIndexOrThrow(_cursor, "cleAudio");
      final int _cursorIndexOfDureeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dureeMs");
      final int _cursorIndexOfMbid = CursorUtil.getColumnIndexOrThrow(_cursor, "mbid");
      final int _cursorIndexOfChromaprint = CursorUtil.getColumnIndexOrThrow(_cursor, "chromaprint");
      final int _cursorIndexOfARetrouver = CursorUtil.getColumnIndexOrThrow(_cursor, "aRetrouver");
      final AssociationLocale _result;
      // Only the first row the cursor yields is mapped. No match gives null, so callers must
      // handle a missing association.
      if(_cursor.moveToFirst()) {
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final long _tmpHorodatage;
        _tmpHorodatage = _cursor.getLong(_cursorIndexOfHorodatage);
        final String _tmpOrigine;
        _tmpOrigine = _cursor.getString(_cursorIndexOfOrigine);
        final String _tmpConfiance;
        _tmpConfiance = _cursor.getString(_cursorIndexOfConfiance);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final String _tmpCleAudio;
        if (_cursor.isNull(_cursorIndexOfCleAudio)) {
          _tmpCleAudio = null;
        } else {
          _tmpCleAudio = _cursor.getString(_cursorIndexOfCleAudio);
        }
        final Long _tmpDureeMs;
        if (_cursor.isNull(_cursorIndexOfDureeMs)) {
          _tmpDureeMs = null;
        } else {
          _tmpDureeMs = _cursor.getLong(_cursorIndexOfDureeMs);
        }
        final String _tmpMbid;
        if (_cursor.isNull(_cursorIndexOfMbid)) {
          _tmpMbid = null;
        } else {
          _tmpMbid = _cursor.getString(_cursorIndexOfMbid);
        }
        final String _tmpChromaprint;
        if (_cursor.isNull(_cursorIndexOfChromaprint)) {
          _tmpChromaprint = null;
        } else {
          _tmpChromaprint = _cursor.getString(_cursorIndexOfChromaprint);
        }
        final boolean _tmpARetrouver;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfARetrouver);
        _tmpARetrouver = _tmp != 0;
        _result = new AssociationLocale(_tmpCle,_tmpUri,_tmpHorodatage,_tmpOrigine,_tmpConfiance,_tmpSource,_tmpCleAudio,_tmpDureeMs,_tmpMbid,_tmpChromaprint,_tmpARetrouver);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed because every column maps to a String, a long, a Long or a
  // boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
