/*
 * Maps rows of the SQLite table fichiers to FichierIndexe objects and back, through the
 * RoomDatabase passed to the constructor. Writes take three routes. An upsert adapter writes whole
 * lists of objects. A set of reusable UPDATE statements is built once and borrowed for each call.
 * A DELETE is assembled on each call to fit the list of ids. Reads run a SELECT, look up every
 * column index by name, then copy each row into a new FichierIndexe, turning SQL NULL into Java
 * null for nullable columns. Each write runs inside a transaction that commits only when its
 * statement returns without throwing.
 */
package fr.talraria.acemymusic.donnees;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FichiersDao_Impl implements FichiersDao {
  // Database shared by every query and statement in this class; its beginTransaction,
  // setTransactionSuccessful and endTransaction calls bracket each write, and the shared
  // statements below are compiled against it.
  private final RoomDatabase __db;

  // Upserts whole FichierIndexe rows; created once in the constructor and reused by ecrire for
  // every list it writes.
  private final EntityInsertionAdapter<FichierIndexe> __insertionAdapterOfFichierIndexe;

  // Holds the UPDATE that counts one play. Each SharedSQLiteStatement field keeps one compiled
  // statement for reuse: acquire lends it out, and release must follow in a finally block so that
  // later calls can borrow it again.
  private final SharedSQLiteStatement __preparedStmtOfEcoute;

  // Holds the UPDATE that writes the six analysis columns of one row by id.
  private final SharedSQLiteStatement __preparedStmtOfMajAnalyse;

  // Holds the UPDATE that writes the four fingerprint columns, selected by uri rather than by id.
  private final SharedSQLiteStatement __preparedStmtOfMajEmpreinte;

  // Holds the conditional UPDATE of cleAudio and sha256 that applies only while taille and modifie
  // still match.
  private final SharedSQLiteStatement __preparedStmtOfMajCle;

  // Holds the compare-and-set UPDATE of cleAudio, whose row count remplacerCle returns.
  private final SharedSQLiteStatement __preparedStmtOfRemplacerCle;

  private final SharedSQLiteStatement __preparedStmtOfMajSha;

  // Holds the single-column UPDATE of qualite by id; it sits beside the one for sha256 and works
  // the same way.
  private final SharedSQLiteStatement __preparedStmtOfMajQualite;

  // Only stores the database and builds the adapter and statement holders; no SQL runs here, and
  // each holder supplies its SQL text through createQuery.
  public FichiersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFichierIndexe = new EntityInsertionAdapter<FichierIndexe>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE turns this into an upsert: when the new row clashes with a stored row on a
        // uniqueness constraint, the stored row is replaced instead of the insert failing. Every
        // column is overwritten with the object's values, lectures and derniereLecture included.
        // The 39 placeholders follow the column list order, and bind must fill them position by
        // position in that same order.
        return "INSERT OR REPLACE INTO `fichiers` (`id`,`uri`,`nom`,`dossier`,`taille`,`modifie`,`dureeMs`,`artiste`,`titre`,`album`,`albumId`,`annee`,`cles`,`mime`,`format`,`debitKbps`,`frequenceHz`,`pochette`,`bpm`,`bpmConfiance`,`volumeLufs`,`gainDb`,`crete`,`qualite`,`sha256`,`cleAudio`,`vu`,`source`,`lectures`,`derniereLecture`,`chromaprint`,`chromaprintDuree`,`acoustidScore`,`recordingMbid`,`identifiants`,`piste`,`disque`,`artisteAlbum`,`anneeAlbum`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final FichierIndexe value) {
        // Positions 1 to 39 mirror the column list in createQuery. Getters bound without a null
        // check correspond to columns that tous reads back without isNull, so they must hold a
        // value; bindString on a null String throws.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getUri());
        stmt.bindString(3, value.getNom());
        stmt.bindString(4, value.getDossier());
        stmt.bindLong(5, value.getTaille());
        stmt.bindLong(6, value.getModifie());
        stmt.bindLong(7, value.getDureeMs());
        stmt.bindString(8, value.getArtiste());
        stmt.bindString(9, value.getTitre());
        stmt.bindString(10, value.getAlbum());
        // From here on, each boxed or nullable getter is tested first. A missing value is stored
        // as SQL NULL; passing it straight to bindLong would unbox null and throw
        // NullPointerException.
        if (value.getAlbumId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getAlbumId());
        }
        if (value.getAnnee() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getAnnee());
        }
        stmt.bindString(13, value.getCles());
        if (value.getMime() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMime());
        }
        stmt.bindString(15, value.getFormat());
        if (value.getDebitKbps() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getDebitKbps());
        }
        if (value.getFrequenceHz() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getFrequenceHz());
        }
        if (value.getPochette() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getPochette());
        }
        if (value.getBpm() == null) {
          stmt.bindNull(19);
        } else {
          // The measurement fields bpm through crete go in as REAL through bindDouble; a null
          // stays NULL, so tous can tell an unmeasured value from 0.0.
          stmt.bindDouble(19, value.getBpm());
        }
        if (value.getBpmConfiance() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindDouble(20, value.getBpmConfiance());
        }
        if (value.getVolumeLufs() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindDouble(21, value.getVolumeLufs());
        }
        if (value.getGainDb() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindDouble(22, value.getGainDb());
        }
        if (value.getCrete() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindDouble(23, value.getCrete());
        }
        if (value.getQualite() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getQualite());
        }
        if (value.getSha256() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getSha256());
        }
        if (value.getCleAudio() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getCleAudio());
        }
        // vu is a plain long with no null branch, and tous reads it back with getLong.
        stmt.bindLong(27, value.getVu());
        stmt.bindString(28, value.getSource());
        stmt.bindLong(29, value.getLectures());
        if (value.getDerniereLecture() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindLong(30, value.getDerniereLecture());
        }
        if (value.getChromaprint() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getChromaprint());
        }
        if (value.getChromaprintDuree() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindLong(32, value.getChromaprintDuree());
        }
        if (value.getAcoustidScore() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindDouble(33, value.getAcoustidScore());
        }
        if (value.getRecordingMbid() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.getRecordingMbid());
        }
        if (value.getIdentifiants() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getIdentifiants());
        }
        if (value.getPiste() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.getPiste());
        }
        if (value.getDisque() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getDisque());
        }
        if (value.getArtisteAlbum() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.getArtisteAlbum());
        }
        if (value.getAnneeAlbum() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindLong(39, value.getAnneeAlbum());
        }
      }
    };
    // lectures + 1 is evaluated inside SQLite, so no prior read is needed and two calls count two
    // plays. For example, a row at lectures 4 becomes 5, and derniereLecture takes the bound time.
    this.__preparedStmtOfEcoute = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE fichiers SET lectures = lectures + 1, derniereLecture = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMajAnalyse = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // All six columns are overwritten together. A null argument stores NULL, so a caller
        // cannot pass null to keep an old value.
        final String _query = "UPDATE fichiers SET bpm = ?, bpmConfiance = ?, volumeLufs = ?, gainDb = ?, crete = ?, sha256 = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMajEmpreinte = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on uri instead of id, so every row whose uri equals the bound string is updated,
        // and none if no row has it.
        final String _query = "UPDATE fichiers SET chromaprint = ?, chromaprintDuree = ?, acoustidScore = ?, recordingMbid = ? WHERE uri = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMajCle = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The taille and modifie conditions make the write conditional. If the stored size or
        // modification time no longer equals the values passed in, no row matches and cleAudio and
        // sha256 keep their old values.
        final String _query = "UPDATE fichiers SET cleAudio = ?, sha256 = ? WHERE id = ? AND taille = ? AND modifie = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemplacerCle = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Compare-and-set: cleAudio changes only while it still equals the expected old value. A
        // NULL cleAudio never satisfies cleAudio = ?, because a comparison with NULL is not true
        // in SQL.
        final String _query = "UPDATE fichiers SET cleAudio = ? WHERE id = ? AND cleAudio = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMajSha = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE fichiers SET sha256 = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMajQualite = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE fichiers SET qualite = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts the whole list through the upsert adapter in one transaction, so either all rows are
  // written or, if any insert throws, endTransaction rolls back the ones already inserted. An
  // empty list opens and commits a transaction that writes nothing.
  @Override
  public void ecrire(final List<FichierIndexe> fichiers) {
    // Room check that rejects this blocking call when the thread is inside a suspending Room
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFichierIndexe.insert(fichiers);
      // Reached only when every insert has returned; if an exception skips it, endTransaction
      // rolls the transaction back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the interface's default appliquer inside one outer transaction, so its handling of ecrits
  // and retires commits together or not at all. Android SQLite transactions nest. If a nested
  // transaction opened by a DAO call inside it ends without success, the outer one is rolled back
  // as well.
  @Override
  public void appliquer(final List<FichierIndexe> ecrits, final List<Long> retires) {
    __db.beginTransaction();
    try {
      // Runs the interface's default implementation inside a single transaction
      FichiersDao.DefaultImpls.appliquer(this, ecrits, retires);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Records one play of row id at time le. The binding order follows the SQL, with le in position
  // 1 and id in position 2, not the order of the parameters. The row count from
  // executeUpdateDelete is discarded, so an unknown id changes nothing and raises no error.
  @Override
  public void ecoute(final long id, final long le) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfEcoute.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, le);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      // Single-statement transaction: commits only if executeUpdateDelete returns normally;
      // otherwise endTransaction rolls it back.
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // The outer finally returns the borrowed statement even when the update or the transaction
      // throws, so the next acquire can reuse it.
      __preparedStmtOfEcoute.release(_stmt);
    }
  }

  // Stores one analysis result for row id. Positions 1 to 6 take the measurements and sha, and
  // position 7 takes id, to match the SET and WHERE order. Each boxed argument is tested so that
  // null becomes SQL NULL instead of an unboxing NullPointerException.
  @Override
  public void majAnalyse(final long id, final Double bpm, final Double confiance, final Double lufs,
      final Double gain, final Double crete, final String sha) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMajAnalyse.acquire();
    int _argIndex = 1;
    if (bpm == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindDouble(_argIndex, bpm);
    }
    _argIndex = 2;
    if (confiance == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindDouble(_argIndex, confiance);
    }
    _argIndex = 3;
    if (lufs == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindDouble(_argIndex, lufs);
    }
    _argIndex = 4;
    if (gain == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindDouble(_argIndex, gain);
    }
    _argIndex = 5;
    if (crete == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindDouble(_argIndex, crete);
    }
    _argIndex = 6;
    if (sha == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sha);
    }
    _argIndex = 7;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMajAnalyse.release(_stmt);
    }
  }

  // Fills positions 1 to 4 from the fingerprint values and position 5 from uri, which selects the
  // rows. duree is widened from Integer to long for bindLong. uri must not be null, because it
  // goes through bindString, which rejects null.
  @Override
  public void majEmpreinte(final String uri, final String empreinte, final Integer duree,
      final Double score, final String mbid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMajEmpreinte.acquire();
    int _argIndex = 1;
    if (empreinte == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, empreinte);
    }
    _argIndex = 2;
    if (duree == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, duree);
    }
    _argIndex = 3;
    if (score == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindDouble(_argIndex, score);
    }
    _argIndex = 4;
    if (mbid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, mbid);
    }
    _argIndex = 5;
    _stmt.bindString(_argIndex, uri);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMajEmpreinte.release(_stmt);
    }
  }

  // Writes cle and sha only if row id still has the given taille and modifie. For example, if
  // taille 5000 is passed but the row now holds 5200, the WHERE clause matches nothing and the row
  // is left alone. The affected-row count is discarded, so the caller cannot tell which case
  // happened. cle and sha must be non-null, as both go through bindString.
  @Override
  public void majCle(final long id, final long taille, final long modifie, final String cle,
      final String sha) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMajCle.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, cle);
    _argIndex = 2;
    _stmt.bindString(_argIndex, sha);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, taille);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, modifie);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMajCle.release(_stmt);
    }
  }

  // Returns the number of rows changed. If row id stores x and avant is x, cleAudio becomes apres
  // and the result is 1. If the row stores y, or no row has that id, the result is 0. apres goes
  // in position 1 and avant in position 3, following the SQL rather than the parameter order.
  @Override
  public int remplacerCle(final long id, final String avant, final String apres) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemplacerCle.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, apres);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    _stmt.bindString(_argIndex, avant);
    try {
      __db.beginTransaction();
      try {
        // The count is kept before setTransactionSuccessful so it can be returned from inside the
        // try; both finally blocks still run, ending the transaction and releasing the statement.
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

  // Overwrites sha256 of row id. Because sha goes through bindString it must be non-null, so,
  // unlike majAnalyse, this method cannot clear the column.
  @Override
  public void majSha(final long id, final String sha) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMajSha.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, sha);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMajSha.release(_stmt);
    }
  }

  // Overwrites qualite of row id. qualite must be non-null for bindString, so this cannot clear
  // the column, whereas ecrire can store a null qualite.
  @Override
  public void majQualite(final long id, final String qualite) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMajQualite.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, qualite);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMajQualite.release(_stmt);
    }
  }

  // Loads every row into a new list. The query has no ORDER BY, so row order is whatever SQLite
  // returns. An empty table yields an empty list, never null.
  @Override
  public List<FichierIndexe> tous() {
    final String _sql = "SELECT * FROM fichiers";
    // Borrows a pooled query object with zero bind arguments; it goes back to the pool through
    // release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is used directly; it is closed, and the statement released, in the finally block
    // whether mapping succeeds or throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is looked up by column name once, before the loop, so every row is read by
      // position. getColumnIndexOrThrow throws if a named column is missing from the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfNom = CursorUtil.getColumnIndexOrThrow(_cursor, "nom");
      final int _cursorIndexOfDossier = CursorUtil.getColumnIndexOrThrow(_cursor, "dossier");
      final int _cursorIndexOfTaille = CursorUtil.getColumnIndexOrThrow(_cursor, "taille");
      final int _cursorIndexOfModifie = CursorUtil.getColumnIndexOrThrow(_cursor, "modifie");
      final int _cursorIndexOfDureeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dureeMs");
      final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
      final int _cursorIndexOfAnnee = CursorUtil.getColumnIndexOrThrow(_cursor, "annee");
      final int _cursorIndexOfCles = CursorUtil.getColumnIndexOrThrow(_cursor, "cles");
      final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
      final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
      final int _cursorIndexOfDebitKbps = CursorUtil.getColumnIndexOrThrow(_cursor, "debitKbps");
      final int _cursorIndexOfFrequenceHz = CursorUtil.getColumnIndexOrThrow(_cursor, "frequenceHz");
      final int _cursorIndexOfPochette = CursorUtil.getColumnIndexOrThrow(_cursor, "pochette");
      final int _cursorIndexOfBpm = CursorUtil.getColumnIndexOrThrow(_cursor, "bpm");
      final int _cursorIndexOfBpmConfiance = CursorUtil.getColumnIndexOrThrow(_cursor, "bpmConfiance");
      final int _cursorIndexOfVolumeLufs = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeLufs");
      final int _cursorIndexOfGainDb = CursorUtil.getColumnIndexOrThrow(_cursor, "gainDb");
      final int _cursorIndexOfCrete = CursorUtil.getColumnIndexOrThrow(_cursor, "crete");
      final int _cursorIndexOfQualite = CursorUtil.getColumnIndexOrThrow(_cursor, "qualite");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfCleAudio = CursorUtil.getColumnIndexOrThrow(_cursor, "cleAudio");
      final int _cursorIndexOfVu = CursorUtil.getColumnIndexOrThrow(_cursor, "vu");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLectures = CursorUtil.getColumnIndexOrThrow(_cursor, "lectures");
      final int _cursorIndexOfDerniereLecture = CursorUtil.getColumnIndexOrThrow(_cursor, "derniereLecture");
      final int _cursorIndexOfChromaprint = CursorUtil.getColumnIndexOrThrow(_cursor, "chromaprint");
      final int _cursorIndexOfChromaprintDuree = CursorUtil.getColumnIndexOrThrow(_cursor, "chromaprintDuree");
      final int _cursorIndexOfAcoustidScore = CursorUtil.getColumnIndexOrThrow(_cursor, "acoustidScore");
      final int _cursorIndexOfRecordingMbid = CursorUtil.getColumnIndexOrThrow(_cursor, "recordingMbid");
      final int _cursorIndexOfIdentifiants = CursorUtil.getColumnIndexOrThrow(_cursor, "identifiants");
      final int _cursorIndexOfPiste = CursorUtil.getColumnIndexOrThrow(_cursor, "piste");
      final int _cursorIndexOfDisque = CursorUtil.getColumnIndexOrThrow(_cursor, "disque");
      final int _cursorIndexOfArtisteAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "artisteAlbum");
      final int _cursorIndexOfAnneeAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "anneeAlbum");
      // Capacity is presized from getCount, so adding every row never has to grow the list.
      final List<FichierIndexe> _result = new ArrayList<FichierIndexe>(_cursor.getCount());
      // moveToNext returns false at once on an empty result, so the loop body never runs and the
      // empty list is returned.
      while (_cursor.moveToNext()) {
        final FichierIndexe _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final String _tmpNom;
        _tmpNom = _cursor.getString(_cursorIndexOfNom);
        final String _tmpDossier;
        _tmpDossier = _cursor.getString(_cursorIndexOfDossier);
        final long _tmpTaille;
        _tmpTaille = _cursor.getLong(_cursorIndexOfTaille);
        final long _tmpModifie;
        _tmpModifie = _cursor.getLong(_cursorIndexOfModifie);
        final long _tmpDureeMs;
        _tmpDureeMs = _cursor.getLong(_cursorIndexOfDureeMs);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(_cursorIndexOfArtiste);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(_cursorIndexOfTitre);
        final String _tmpAlbum;
        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
        final Long _tmpAlbumId;
        // Nullable columns are tested with isNull first: getLong, getInt and getDouble return
        // primitives and cannot express a missing value, so without the test a NULL would not come
        // back as null.
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getLong(_cursorIndexOfAlbumId);
        }
        final Integer _tmpAnnee;
        if (_cursor.isNull(_cursorIndexOfAnnee)) {
          _tmpAnnee = null;
        } else {
          _tmpAnnee = _cursor.getInt(_cursorIndexOfAnnee);
        }
        final String _tmpCles;
        _tmpCles = _cursor.getString(_cursorIndexOfCles);
        final String _tmpMime;
        if (_cursor.isNull(_cursorIndexOfMime)) {
          _tmpMime = null;
        } else {
          _tmpMime = _cursor.getString(_cursorIndexOfMime);
        }
        final String _tmpFormat;
        _tmpFormat = _cursor.getString(_cursorIndexOfFormat);
        final Integer _tmpDebitKbps;
        if (_cursor.isNull(_cursorIndexOfDebitKbps)) {
          _tmpDebitKbps = null;
        } else {
          _tmpDebitKbps = _cursor.getInt(_cursorIndexOfDebitKbps);
        }
        final Integer _tmpFrequenceHz;
        if (_cursor.isNull(_cursorIndexOfFrequenceHz)) {
          _tmpFrequenceHz = null;
        } else {
          _tmpFrequenceHz = _cursor.getInt(_cursorIndexOfFrequenceHz);
        }
        final String _tmpPochette;
        if (_cursor.isNull(_cursorIndexOfPochette)) {
          _tmpPochette = null;
        } else {
          _tmpPochette = _cursor.getString(_cursorIndexOfPochette);
        }
        final Double _tmpBpm;
        if (_cursor.isNull(_cursorIndexOfBpm)) {
          _tmpBpm = null;
        } else {
          _tmpBpm = _cursor.getDouble(_cursorIndexOfBpm);
        }
        final Double _tmpBpmConfiance;
        if (_cursor.isNull(_cursorIndexOfBpmConfiance)) {
          _tmpBpmConfiance = null;
        } else {
          _tmpBpmConfiance = _cursor.getDouble(_cursorIndexOfBpmConfiance);
        }
        final Double _tmpVolumeLufs;
        if (_cursor.isNull(_cursorIndexOfVolumeLufs)) {
          _tmpVolumeLufs = null;
        } else {
          _tmpVolumeLufs = _cursor.getDouble(_cursorIndexOfVolumeLufs);
        }
        final Double _tmpGainDb;
        if (_cursor.isNull(_cursorIndexOfGainDb)) {
          _tmpGainDb = null;
        } else {
          _tmpGainDb = _cursor.getDouble(_cursorIndexOfGainDb);
        }
        final Double _tmpCrete;
        if (_cursor.isNull(_cursorIndexOfCrete)) {
          _tmpCrete = null;
        } else {
          _tmpCrete = _cursor.getDouble(_cursorIndexOfCrete);
        }
        final String _tmpQualite;
        if (_cursor.isNull(_cursorIndexOfQualite)) {
          _tmpQualite = null;
        } else {
          _tmpQualite = _cursor.getString(_cursorIndexOfQualite);
        }
        final String _tmpSha256;
        if (_cursor.isNull(_cursorIndexOfSha256)) {
          _tmpSha256 = null;
        } else {
          _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        }
        final String _tmpCleAudio;
        if (_cursor.isNull(_cursorIndexOfCleAudio)) {
          _tmpCleAudio = null;
        } else {
          _tmpCleAudio = _cursor.getString(_cursorIndexOfCleAudio);
        }
        // vu is read with getLong and lectures with getInt, matching the primitive types the
        // constructor call below takes for them.
        final long _tmpVu;
        _tmpVu = _cursor.getLong(_cursorIndexOfVu);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final int _tmpLectures;
        _tmpLectures = _cursor.getInt(_cursorIndexOfLectures);
        final Long _tmpDerniereLecture;
        if (_cursor.isNull(_cursorIndexOfDerniereLecture)) {
          _tmpDerniereLecture = null;
        } else {
          _tmpDerniereLecture = _cursor.getLong(_cursorIndexOfDerniereLecture);
        }
        final String _tmpChromaprint;
        if (_cursor.isNull(_cursorIndexOfChromaprint)) {
          _tmpChromaprint = null;
        } else {
          _tmpChromaprint = _cursor.getString(_cursorIndexOfChromaprint);
        }
        final Integer _tmpChromaprintDuree;
        if (_cursor.isNull(_cursorIndexOfChromaprintDuree)) {
          _tmpChromaprintDuree = null;
        } else {
          _tmpChromaprintDuree = _cursor.getInt(_cursorIndexOfChromaprintDuree);
        }
        final Double _tmpAcoustidScore;
        if (_cursor.isNull(_cursorIndexOfAcoustidScore)) {
          _tmpAcoustidScore = null;
        } else {
          _tmpAcoustidScore = _cursor.getDouble(_cursorIndexOfAcoustidScore);
        }
        final String _tmpRecordingMbid;
        if (_cursor.isNull(_cursorIndexOfRecordingMbid)) {
          _tmpRecordingMbid = null;
        } else {
          _tmpRecordingMbid = _cursor.getString(_cursorIndexOfRecordingMbid);
        }
        final String _tmpIdentifiants;
        if (_cursor.isNull(_cursorIndexOfIdentifiants)) {
          _tmpIdentifiants = null;
        } else {
          _tmpIdentifiants = _cursor.getString(_cursorIndexOfIdentifiants);
        }
        final String _tmpPiste;
        if (_cursor.isNull(_cursorIndexOfPiste)) {
          _tmpPiste = null;
        } else {
          _tmpPiste = _cursor.getString(_cursorIndexOfPiste);
        }
        final String _tmpDisque;
        if (_cursor.isNull(_cursorIndexOfDisque)) {
          _tmpDisque = null;
        } else {
          _tmpDisque = _cursor.getString(_cursorIndexOfDisque);
        }
        final String _tmpArtisteAlbum;
        if (_cursor.isNull(_cursorIndexOfArtisteAlbum)) {
          _tmpArtisteAlbum = null;
        } else {
          _tmpArtisteAlbum = _cursor.getString(_cursorIndexOfArtisteAlbum);
        }
        final Integer _tmpAnneeAlbum;
        if (_cursor.isNull(_cursorIndexOfAnneeAlbum)) {
          _tmpAnneeAlbum = null;
        } else {
          _tmpAnneeAlbum = _cursor.getInt(_cursorIndexOfAnneeAlbum);
        }
        // Arguments must stay in the FichierIndexe constructor's parameter order, which is also
        // the column order used by the insert adapter.
        _item = new FichierIndexe(_tmpId,_tmpUri,_tmpNom,_tmpDossier,_tmpTaille,_tmpModifie,_tmpDureeMs,_tmpArtiste,_tmpTitre,_tmpAlbum,_tmpAlbumId,_tmpAnnee,_tmpCles,_tmpMime,_tmpFormat,_tmpDebitKbps,_tmpFrequenceHz,_tmpPochette,_tmpBpm,_tmpBpmConfiance,_tmpVolumeLufs,_tmpGainDb,_tmpCrete,_tmpQualite,_tmpSha256,_tmpCleAudio,_tmpVu,_tmpSource,_tmpLectures,_tmpDerniereLecture,_tmpChromaprint,_tmpChromaprintDuree,_tmpAcoustidScore,_tmpRecordingMbid,_tmpIdentifiants,_tmpPiste,_tmpDisque,_tmpArtisteAlbum,_tmpAnneeAlbum);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the row with this id, or null when none exists. Only the first cursor row is read, so
  // if several rows shared the id, the rest would be ignored.
  @Override
  public FichierIndexe un(final long id) {
    final String _sql = "SELECT * FROM fichiers WHERE id = ?";
    // Takes one bind argument, which fills the id placeholder in position 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfNom = CursorUtil.getColumnIndexOrThrow(_cursor, "nom");
      final int _cursorIndexOfDossier = CursorUtil.getColumnIndexOrThrow(_cursor, "dossier");
      final int _cursorIndexOfTaille = CursorUtil.getColumnIndexOrThrow(_cursor, "taille");
      final int _cursorIndexOfModifie = CursorUtil.getColumnIndexOrThrow(_cursor, "modifie");
      final int _cursorIndexOfDureeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dureeMs");
      final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
      final int _cursorIndexOfAnnee = CursorUtil.getColumnIndexOrThrow(_cursor, "annee");
      final int _cursorIndexOfCles = CursorUtil.getColumnIndexOrThrow(_cursor, "cles");
      final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
      final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
      final int _cursorIndexOfDebitKbps = CursorUtil.getColumnIndexOrThrow(_cursor, "debitKbps");
      final int _cursorIndexOfFrequenceHz = CursorUtil.getColumnIndexOrThrow(_cursor, "frequenceHz");
      final int _cursorIndexOfPochette = CursorUtil.getColumnIndexOrThrow(_cursor, "pochette");
      final int _cursorIndexOfBpm = CursorUtil.getColumnIndexOrThrow(_cursor, "bpm");
      final int _cursorIndexOfBpmConfiance = CursorUtil.getColumnIndexOrThrow(_cursor, "bpmConfiance");
      final int _cursorIndexOfVolumeLufs = CursorUtil.getColumnIndexOrThrow(_cursor, "volumeLufs");
      final int _cursorIndexOfGainDb = CursorUtil.getColumnIndexOrThrow(_cursor, "gainDb");
      final int _cursorIndexOfCrete = CursorUtil.getColumnIndexOrThrow(_cursor, "crete");
      final int _cursorIndexOfQualite = CursorUtil.getColumnIndexOrThrow(_cursor, "qualite");
      final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
      final int _cursorIndexOfCleAudio = CursorUtil.getColumnIndexOrThrow(_cursor, "cleAudio");
      final int _cursorIndexOfVu = CursorUtil.getColumnIndexOrThrow(_cursor, "vu");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfLectures = CursorUtil.getColumnIndexOrThrow(_cursor, "lectures");
      final int _cursorIndexOfDerniereLecture = CursorUtil.getColumnIndexOrThrow(_cursor, "derniereLecture");
      final int _cursorIndexOfChromaprint = CursorUtil.getColumnIndexOrThrow(_cursor, "chromaprint");
      final int _cursorIndexOfChromaprintDuree = CursorUtil.getColumnIndexOrThrow(_cursor, "chromaprintDuree");
      final int _cursorIndexOfAcoustidScore = CursorUtil.getColumnIndexOrThrow(_cursor, "acoustidScore");
      final int _cursorIndexOfRecordingMbid = CursorUtil.getColumnIndexOrThrow(_cursor, "recordingMbid");
      final int _cursorIndexOfIdentifiants = CursorUtil.getColumnIndexOrThrow(_cursor, "identifiants");
      final int _cursorIndexOfPiste = CursorUtil.getColumnIndexOrThrow(_cursor, "piste");
      final int _cursorIndexOfDisque = CursorUtil.getColumnIndexOrThrow(_cursor, "disque");
      final int _cursorIndexOfArtisteAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "artisteAlbum");
      final int _cursorIndexOfAnneeAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "anneeAlbum");
      final FichierIndexe _result;
      // moveToFirst returns false on an empty result, and that is the only way this method returns
      // null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final String _tmpNom;
        _tmpNom = _cursor.getString(_cursorIndexOfNom);
        final String _tmpDossier;
        _tmpDossier = _cursor.getString(_cursorIndexOfDossier);
        final long _tmpTaille;
        _tmpTaille = _cursor.getLong(_cursorIndexOfTaille);
        final long _tmpModifie;
        _tmpModifie = _cursor.getLong(_cursorIndexOfModifie);
        final long _tmpDureeMs;
        _tmpDureeMs = _cursor.getLong(_cursorIndexOfDureeMs);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(_cursorIndexOfArtiste);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(_cursorIndexOfTitre);
        final String _tmpAlbum;
        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
        final Long _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getLong(_cursorIndexOfAlbumId);
        }
        final Integer _tmpAnnee;
        if (_cursor.isNull(_cursorIndexOfAnnee)) {
          _tmpAnnee = null;
        } else {
          _tmpAnnee = _cursor.getInt(_cursorIndexOfAnnee);
        }
        final String _tmpCles;
        _tmpCles = _cursor.getString(_cursorIndexOfCles);
        final String _tmpMime;
        if (_cursor.isNull(_cursorIndexOfMime)) {
          _tmpMime = null;
        } else {
          _tmpMime = _cursor.getString(_cursorIndexOfMime);
        }
        final String _tmpFormat;
        _tmpFormat = _cursor.getString(_cursorIndexOfFormat);
        final Integer _tmpDebitKbps;
        if (_cursor.isNull(_cursorIndexOfDebitKbps)) {
          _tmpDebitKbps = null;
        } else {
          _tmpDebitKbps = _cursor.getInt(_cursorIndexOfDebitKbps);
        }
        final Integer _tmpFrequenceHz;
        if (_cursor.isNull(_cursorIndexOfFrequenceHz)) {
          _tmpFrequenceHz = null;
        } else {
          _tmpFrequenceHz = _cursor.getInt(_cursorIndexOfFrequenceHz);
        }
        final String _tmpPochette;
        if (_cursor.isNull(_cursorIndexOfPochette)) {
          _tmpPochette = null;
        } else {
          _tmpPochette = _cursor.getString(_cursorIndexOfPochette);
        }
        final Double _tmpBpm;
        if (_cursor.isNull(_cursorIndexOfBpm)) {
          _tmpBpm = null;
        } else {
          _tmpBpm = _cursor.getDouble(_cursorIndexOfBpm);
        }
        final Double _tmpBpmConfiance;
        if (_cursor.isNull(_cursorIndexOfBpmConfiance)) {
          _tmpBpmConfiance = null;
        } else {
          _tmpBpmConfiance = _cursor.getDouble(_cursorIndexOfBpmConfiance);
        }
        final Double _tmpVolumeLufs;
        if (_cursor.isNull(_cursorIndexOfVolumeLufs)) {
          _tmpVolumeLufs = null;
        } else {
          _tmpVolumeLufs = _cursor.getDouble(_cursorIndexOfVolumeLufs);
        }
        final Double _tmpGainDb;
        if (_cursor.isNull(_cursorIndexOfGainDb)) {
          _tmpGainDb = null;
        } else {
          _tmpGainDb = _cursor.getDouble(_cursorIndexOfGainDb);
        }
        final Double _tmpCrete;
        if (_cursor.isNull(_cursorIndexOfCrete)) {
          _tmpCrete = null;
        } else {
          _tmpCrete = _cursor.getDouble(_cursorIndexOfCrete);
        }
        final String _tmpQualite;
        if (_cursor.isNull(_cursorIndexOfQualite)) {
          _tmpQualite = null;
        } else {
          _tmpQualite = _cursor.getString(_cursorIndexOfQualite);
        }
        final String _tmpSha256;
        if (_cursor.isNull(_cursorIndexOfSha256)) {
          _tmpSha256 = null;
        } else {
          _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
        }
        final String _tmpCleAudio;
        if (_cursor.isNull(_cursorIndexOfCleAudio)) {
          _tmpCleAudio = null;
        } else {
          _tmpCleAudio = _cursor.getString(_cursorIndexOfCleAudio);
        }
        final long _tmpVu;
        _tmpVu = _cursor.getLong(_cursorIndexOfVu);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        final int _tmpLectures;
        _tmpLectures = _cursor.getInt(_cursorIndexOfLectures);
        final Long _tmpDerniereLecture;
        if (_cursor.isNull(_cursorIndexOfDerniereLecture)) {
          _tmpDerniereLecture = null;
        } else {
          _tmpDerniereLecture = _cursor.getLong(_cursorIndexOfDerniereLecture);
        }
        final String _tmpChromaprint;
        if (_cursor.isNull(_cursorIndexOfChromaprint)) {
          _tmpChromaprint = null;
        } else {
          _tmpChromaprint = _cursor.getString(_cursorIndexOfChromaprint);
        }
        final Integer _tmpChromaprintDuree;
        if (_cursor.isNull(_cursorIndexOfChromaprintDuree)) {
          _tmpChromaprintDuree = null;
        } else {
          _tmpChromaprintDuree = _cursor.getInt(_cursorIndexOfChromaprintDuree);
        }
        final Double _tmpAcoustidScore;
        if (_cursor.isNull(_cursorIndexOfAcoustidScore)) {
          _tmpAcoustidScore = null;
        } else {
          _tmpAcoustidScore = _cursor.getDouble(_cursorIndexOfAcoustidScore);
        }
        final String _tmpRecordingMbid;
        if (_cursor.isNull(_cursorIndexOfRecordingMbid)) {
          _tmpRecordingMbid = null;
        } else {
          _tmpRecordingMbid = _cursor.getString(_cursorIndexOfRecordingMbid);
        }
        final String _tmpIdentifiants;
        if (_cursor.isNull(_cursorIndexOfIdentifiants)) {
          _tmpIdentifiants = null;
        } else {
          _tmpIdentifiants = _cursor.getString(_cursorIndexOfIdentifiants);
        }
        final String _tmpPiste;
        if (_cursor.isNull(_cursorIndexOfPiste)) {
          _tmpPiste = null;
        } else {
          _tmpPiste = _cursor.getString(_cursorIndexOfPiste);
        }
        final String _tmpDisque;
        if (_cursor.isNull(_cursorIndexOfDisque)) {
          _tmpDisque = null;
        } else {
          _tmpDisque = _cursor.getString(_cursorIndexOfDisque);
        }
        final String _tmpArtisteAlbum;
        if (_cursor.isNull(_cursorIndexOfArtisteAlbum)) {
          _tmpArtisteAlbum = null;
        } else {
          _tmpArtisteAlbum = _cursor.getString(_cursorIndexOfArtisteAlbum);
        }
        final Integer _tmpAnneeAlbum;
        if (_cursor.isNull(_cursorIndexOfAnneeAlbum)) {
          _tmpAnneeAlbum = null;
        } else {
          _tmpAnneeAlbum = _cursor.getInt(_cursorIndexOfAnneeAlbum);
        }
        _result = new FichierIndexe(_tmpId,_tmpUri,_tmpNom,_tmpDossier,_tmpTaille,_tmpModifie,_tmpDureeMs,_tmpArtiste,_tmpTitre,_tmpAlbum,_tmpAlbumId,_tmpAnnee,_tmpCles,_tmpMime,_tmpFormat,_tmpDebitKbps,_tmpFrequenceHz,_tmpPochette,_tmpBpm,_tmpBpmConfiance,_tmpVolumeLufs,_tmpGainDb,_tmpCrete,_tmpQualite,_tmpSha256,_tmpCleAudio,_tmpVu,_tmpSource,_tmpLectures,_tmpDerniereLecture,_tmpChromaprint,_tmpChromaprintDuree,_tmpAcoustidScore,_tmpRecordingMbid,_tmpIdentifiants,_tmpPiste,_tmpDisque,_tmpArtisteAlbum,_tmpAnneeAlbum);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the number of rows in fichiers. COUNT(*) yields exactly one row even for an empty
  // table, so the normal result for no rows is 0 read from that row.
  @Override
  public int nombre() {
    final String _sql = "SELECT COUNT(*) FROM fichiers";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // Column 0 is the only column in the result, so no name lookup is needed.
        _result = _cursor.getInt(0);
      } else {
        // Fallback taken only if the cursor holds no row at all.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes every row whose id is in ids, in one transaction. The SQL text depends on the list
  // size, so the statement is compiled on each call rather than shared. Ids that match no row are
  // ignored, and a repeated id only repeats a value in the IN list.
  @Override
  public void retirer(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM fichiers WHERE id IN (");
    final int _inputSize = ids.size();
    // Appends one comma-separated placeholder per id. For ids [3, 8, 15] the text becomes DELETE
    // FROM fichiers WHERE id IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Binds the ids in list order to positions 1 through n. Each Long is unboxed, so a null
    // element throws NullPointerException before any SQL runs.
    for (long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // All matching rows go in a single statement, so the deletion is all or nothing within the
      // transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list: every column maps to a primitive, a boxed number or a String, all bound
  // and read directly without converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
