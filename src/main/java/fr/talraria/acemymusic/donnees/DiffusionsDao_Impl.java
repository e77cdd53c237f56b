/*
 * Stores and reads radio broadcast entries in the `diffusions` table through Room, one row per
 * `DiffusionMaRadio`, with fifteen columns mapped by hand in each direction. Writes go through one
 * insertion adapter and three reusable update or delete statements, and each write runs in its own
 * transaction. `idsSansCle` and `fixerCle` work as a pair: the first lists the ids whose rows
 * still have an empty `cle`, and the second fills `cle` in for one of those ids without touching
 * rows that already have one. `remplacerCle` renames a key on every row that carries it, and
 * `purger` drops rows older than a cutoff.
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

public final class DiffusionsDao_Impl implements DiffusionsDao {
  private final RoomDatabase db;
  /**
   * Builds the INSERT once and binds a `DiffusionMaRadio` into it. The column order in the query
   * must match the bind indexes 1 to 15 below.
   */
  private final EntityInsertionAdapter<DiffusionMaRadio> diffusionInsertionAdapter;
  /**
   * Each of these statements is compiled once and reused: each call acquires it, binds it, runs
   * it, then releases it.
   */
  private final SharedSQLiteStatement purgerStatement;
  private final SharedSQLiteStatement fixerCleStatement;
  private final SharedSQLiteStatement remplacerCleStatement;

  public DiffusionsDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.diffusionInsertionAdapter = new EntityInsertionAdapter<DiffusionMaRadio>(db) {
      @Override
      protected String createQuery() {
        // `nullif(?, 0)` turns an `n` of 0 into NULL and keeps any other value, so 0 gives NULL
        // and 7 gives 7. OR ABORT means a constraint conflict throws instead of replacing the
        // existing row.
        return "INSERT OR ABORT INTO `diffusions` (`n`,`debut`,`fin`,`ecoute`,`passe`,`entier`,`issue`,`relatif`,`nom`,`id`,`artiste`,`titre`,`album`,`origine`,`cle`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final DiffusionMaRadio entity) {
        statement.bindLong(1, entity.getN());
        statement.bindLong(2, entity.getDebut());
        // `fin` and `ecoute` are boxed and may be null, so they are bound as SQL NULL rather than
        // being unboxed.
        if (entity.getFin() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getFin());
        }
        if (entity.getEcoute() == null) {
          statement.bindNull(4);
        } else {
          statement.bindDouble(4, entity.getEcoute());
        }
        final int _tmp;
        // Booleans are stored as integers 1 or 0, and the read methods decode any non-zero value
        // as true.
        _tmp = entity.getPasse() ? 1 : 0;
        statement.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.getEntier() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        // The nine text fields are bound with no null check, so each one must hold a string, even
        // an empty one.
        statement.bindString(7, entity.getIssue());
        statement.bindString(8, entity.getRelatif());
        statement.bindString(9, entity.getNom());
        statement.bindString(10, entity.getId());
        statement.bindString(11, entity.getArtiste());
        statement.bindString(12, entity.getTitre());
        statement.bindString(13, entity.getAlbum());
        statement.bindString(14, entity.getOrigine());
        statement.bindString(15, entity.getCle());
      }
    };
    this.purgerStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM diffusions WHERE debut < ?";
        return _query;
      }
    };
    this.fixerCleStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE diffusions SET cle = ? WHERE id = ? AND cle = ''";
        return _query;
      }
    };
    this.remplacerCleStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE diffusions SET cle = ? WHERE cle = ?";
        return _query;
      }
    };
  }

  @Override
  public void ajouter(final DiffusionMaRadio d) {
    // Throws if the call happens inside a suspending Room transaction, because this blocking
    // method must not run there.
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Because the insert runs inside a transaction, an OR ABORT failure throws before
      // `setTransactionSuccessful`, so `endTransaction` rolls the row back.
      this.diffusionInsertionAdapter.insert(d);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public int purger(final long avant) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.purgerStatement.acquire();
    int _argIndex = 1;
    // The comparison is strict: with `avant` = 1000, a row whose `debut` is 999 is deleted and one
    // whose `debut` is 1000 is kept.
    _stmt.bindLong(_argIndex, avant);
    try {
      this.db.beginTransaction();
      try {
        // Returns the number of rows deleted, which is 0 when none is older than the cutoff.
        final int _result = _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
        return _result;
      } finally {
        this.db.endTransaction();
      }
    } finally {
      // The release sits in an outer finally, so the shared statement goes back for reuse even
      // when execution or commit throws.
      this.purgerStatement.release(_stmt);
    }
  }

  @Override
  public int fixerCle(final String id, final String cle) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.fixerCleStatement.acquire();
    int _argIndex = 1;
    // The SET value is placeholder 1, so `cle` is bound first and `id` second, the reverse of the
    // parameter order.
    _stmt.bindString(_argIndex, cle);
    _argIndex = 2;
    _stmt.bindString(_argIndex, id);
    try {
      this.db.beginTransaction();
      try {
        // Only rows with this `id` and an empty `cle` change, so a second call with a different
        // key returns 0 and leaves the first key in place.
        final int _result = _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
        return _result;
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.fixerCleStatement.release(_stmt);
    }
  }

  @Override
  public int remplacerCle(final String avant, final String apres) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.remplacerCleStatement.acquire();
    int _argIndex = 1;
    // Placeholder 1 is the new value, so `apres` is bound before `avant`. Every row whose `cle`
    // equals `avant` gets `apres`, and the method returns how many rows changed.
    _stmt.bindString(_argIndex, apres);
    _argIndex = 2;
    _stmt.bindString(_argIndex, avant);
    try {
      this.db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.db.setTransactionSuccessful();
        return _result;
      } finally {
        this.db.endTransaction();
      }
    } finally {
      this.remplacerCleStatement.release(_stmt);
    }
  }

  @Override
  public List<DiffusionMaRadio> toutes() {
    // Returns every row in ascending `debut` order. No parameters are bound, so the query is
    // acquired with 0 arguments.
    final String _sql = "SELECT * FROM diffusions ORDER BY debut";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and the lookup throws if the
      // table lacks any of these columns.
      final int _cursorIndexOfN = CursorUtil.getColumnIndexOrThrow(_cursor, "n");
      final int _cursorIndexOfDebut = CursorUtil.getColumnIndexOrThrow(_cursor, "debut");
      final int _cursorIndexOfFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fin");
      final int _cursorIndexOfEcoute = CursorUtil.getColumnIndexOrThrow(_cursor, "ecoute");
      final int _cursorIndexOfPasse = CursorUtil.getColumnIndexOrThrow(_cursor, "passe");
      final int _cursorIndexOfEntier = CursorUtil.getColumnIndexOrThrow(_cursor, "entier");
      final int _cursorIndexOfIssue = CursorUtil.getColumnIndexOrThrow(_cursor, "issue");
      final int _cursorIndexOfRelatif = CursorUtil.getColumnIndexOrThrow(_cursor, "relatif");
      final int _cursorIndexOfNom = CursorUtil.getColumnIndexOrThrow(_cursor, "nom");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
      final int _cursorIndexOfOrigine = CursorUtil.getColumnIndexOrThrow(_cursor, "origine");
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      // The cursor's row count sizes the list. An empty table gives an empty list, never null.
      final List<DiffusionMaRadio> _result = new ArrayList<DiffusionMaRadio>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DiffusionMaRadio _item;
        final long _tmpN;
        _tmpN = _cursor.getLong(_cursorIndexOfN);
        final long _tmpDebut;
        _tmpDebut = _cursor.getLong(_cursorIndexOfDebut);
        final Long _tmpFin;
        // Nullable columns are checked with `isNull` before being read, because `getLong` or
        // `getDouble` would give 0 instead of null.
        if (_cursor.isNull(_cursorIndexOfFin)) {
          _tmpFin = null;
        } else {
          _tmpFin = _cursor.getLong(_cursorIndexOfFin);
        }
        final Double _tmpEcoute;
        if (_cursor.isNull(_cursorIndexOfEcoute)) {
          _tmpEcoute = null;
        } else {
          _tmpEcoute = _cursor.getDouble(_cursorIndexOfEcoute);
        }
        final boolean _tmpPasse;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPasse);
        _tmpPasse = _tmp != 0;
        final boolean _tmpEntier;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfEntier);
        _tmpEntier = _tmp_1 != 0;
        final String _tmpIssue;
        _tmpIssue = _cursor.getString(_cursorIndexOfIssue);
        final String _tmpRelatif;
        _tmpRelatif = _cursor.getString(_cursorIndexOfRelatif);
        final String _tmpNom;
        _tmpNom = _cursor.getString(_cursorIndexOfNom);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(_cursorIndexOfArtiste);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(_cursorIndexOfTitre);
        final String _tmpAlbum;
        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
        final String _tmpOrigine;
        _tmpOrigine = _cursor.getString(_cursorIndexOfOrigine);
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        // The constructor arguments follow the same order as the insert columns.
        _item = new DiffusionMaRadio(_tmpN,_tmpDebut,_tmpFin,_tmpEcoute,_tmpPasse,_tmpEntier,_tmpIssue,_tmpRelatif,_tmpNom,_tmpId,_tmpArtiste,_tmpTitre,_tmpAlbum,_tmpOrigine,_tmpCle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the pooled query released in finally, even when a column lookup
      // throws.
      _statement.release();
    }
  }

  @Override
  public List<DiffusionMaRadio> entre(final long de, final long a) {
    // `de` is inclusive, `a` is exclusive, and the newest rows come first. With `de` = 100 and `a`
    // = 200, a `debut` of 100 is included and 200 is not. If `de` is not below `a`, the list is
    // empty.
    final String _sql = "SELECT * FROM diffusions WHERE debut >= ? AND debut < ? ORDER BY debut DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, de);
    _argIndex = 2;
    _statement.bindLong(_argIndex, a);
    this.db.assertNotSuspendingTransaction();
    // Runs outside any explicit transaction, so the read sees whatever is committed at that
    // moment.
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final int _cursorIndexOfN = CursorUtil.getColumnIndexOrThrow(_cursor, "n");
      final int _cursorIndexOfDebut = CursorUtil.getColumnIndexOrThrow(_cursor, "debut");
      final int _cursorIndexOfFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fin");
      final int _cursorIndexOfEcoute = CursorUtil.getColumnIndexOrThrow(_cursor, "ecoute");
      final int _cursorIndexOfPasse = CursorUtil.getColumnIndexOrThrow(_cursor, "passe");
      final int _cursorIndexOfEntier = CursorUtil.getColumnIndexOrThrow(_cursor, "entier");
      final int _cursorIndexOfIssue = CursorUtil.getColumnIndexOrThrow(_cursor, "issue");
      final int _cursorIndexOfRelatif = CursorUtil.getColumnIndexOrThrow(_cursor, "relatif");
      final int _cursorIndexOfNom = CursorUtil.getColumnIndexOrThrow(_cursor, "nom");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
      final int _cursorIndexOfOrigine = CursorUtil.getColumnIndexOrThrow(_cursor, "origine");
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final List<DiffusionMaRadio> _result = new ArrayList<DiffusionMaRadio>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DiffusionMaRadio _item;
        final long _tmpN;
        _tmpN = _cursor.getLong(_cursorIndexOfN);
        final long _tmpDebut;
        _tmpDebut = _cursor.getLong(_cursorIndexOfDebut);
        final Long _tmpFin;
        if (_cursor.isNull(_cursorIndexOfFin)) {
          _tmpFin = null;
        } else {
          _tmpFin = _cursor.getLong(_cursorIndexOfFin);
        }
        final Double _tmpEcoute;
        if (_cursor.isNull(_cursorIndexOfEcoute)) {
          _tmpEcoute = null;
        } else {
          _tmpEcoute = _cursor.getDouble(_cursorIndexOfEcoute);
        }
        final boolean _tmpPasse;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPasse);
        _tmpPasse = _tmp != 0;
        final boolean _tmpEntier;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfEntier);
        _tmpEntier = _tmp_1 != 0;
        final String _tmpIssue;
        _tmpIssue = _cursor.getString(_cursorIndexOfIssue);
        final String _tmpRelatif;
        _tmpRelatif = _cursor.getString(_cursorIndexOfRelatif);
        final String _tmpNom;
        _tmpNom = _cursor.getString(_cursorIndexOfNom);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(_cursorIndexOfArtiste);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(_cursorIndexOfTitre);
        final String _tmpAlbum;
        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
        final String _tmpOrigine;
        _tmpOrigine = _cursor.getString(_cursorIndexOfOrigine);
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        _item = new DiffusionMaRadio(_tmpN,_tmpDebut,_tmpFin,_tmpEcoute,_tmpPasse,_tmpEntier,_tmpIssue,_tmpRelatif,_tmpNom,_tmpId,_tmpArtiste,_tmpTitre,_tmpAlbum,_tmpOrigine,_tmpCle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> idsSansCle() {
    // DISTINCT lists each id once even when several of its rows lack a key, and rows with an empty
    // `id` are skipped, because `fixerCle` could not target them.
    final String _sql = "SELECT DISTINCT id FROM diffusions WHERE cle = '' AND id != ''";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        // The query selects a single column, so index 0 is read directly with no name lookup.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The mapping uses no type converters, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
