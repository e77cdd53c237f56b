/*
 * Defines the Room database behind BaseHistoriqueMaRadio, holding a single table `diffusions` at
 * schema version 2. createOpenHelper supplies the callbacks that create or drop the table, pass
 * open and create events to registered callbacks, and check on each open that the stored table
 * matches the expected columns and index. The invalidation tracker watches only `diffusions`.
 * diffusions() lazily creates one shared DiffusionsDao, and clearAllTables empties the table and
 * then compacts the file.
 */
package fr.talraria.acemymusic.donnees;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BaseHistoriqueMaRadio_Impl extends BaseHistoriqueMaRadio {
  // Volatile so that a DAO published by one thread in diffusions() is seen fully built by other
  // threads.
  private volatile DiffusionsDao _diffusionsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 2 is the schema version that RoomOpenHelper compares with the version stored in the file
    // to decide on migration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `n` is an auto-incremented primary key. `cle` defaults to an empty string so rows
        // inserted without it still satisfy NOT NULL. The index on `debut` backs lookups and
        // ordering by that column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `diffusions` (`n` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `debut` INTEGER NOT NULL, `fin` INTEGER, `ecoute` REAL, `passe` INTEGER NOT NULL, `entier` INTEGER NOT NULL, `issue` TEXT NOT NULL, `relatif` TEXT NOT NULL, `nom` TEXT NOT NULL, `id` TEXT NOT NULL, `artiste` TEXT NOT NULL, `titre` TEXT NOT NULL, `album` TEXT NOT NULL, `origine` TEXT NOT NULL, `cle` TEXT NOT NULL DEFAULT '')");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_diffusions_debut` ON `diffusions` (`debut`)");
        // The master table records the schema identity hash, which must equal the first hash
        // passed to RoomOpenHelper below, or the open is treated as a schema mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f1b9f5ae162af990ae46a5dbd8bce0f8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `diffusions`");
        // mCallbacks is null when no callbacks were registered, hence the guard; the same pattern
        // recurs in onCreate and onOpen.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle is stored before the invalidation tracker is set up and before
        // callbacks run, so callbacks can already use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives the name, the SQL type, whether it is NOT NULL, its position in the
        // primary key (0 when not part of it) and its default value. For example, `n` is key
        // position 1, and `cle` is NOT NULL with default ''. This map must stay consistent with
        // the CREATE TABLE statement above.
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(15);
        _columns.put("n", new TableInfo.Column("n", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("debut", new TableInfo.Column("debut", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("fin", new TableInfo.Column("fin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("ecoute", new TableInfo.Column("ecoute", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("passe", new TableInfo.Column("passe", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("entier", new TableInfo.Column("entier", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("issue", new TableInfo.Column("issue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("relatif", new TableInfo.Column("relatif", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("nom", new TableInfo.Column("nom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("artiste", new TableInfo.Column("artiste", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("titre", new TableInfo.Column("titre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("album", new TableInfo.Column("album", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("origine", new TableInfo.Column("origine", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("cle", new TableInfo.Column("cle", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeys = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices = new HashSet<TableInfo.Index>(1);
        _indices.add(new TableInfo.Index("index_diffusions_debut", false, Arrays.asList("debut"), Arrays.asList("ASC")));
        final TableInfo _info = new TableInfo("diffusions", _columns, _foreignKeys, _indices);
        // The live table is read from the file and compared with the expected description. On
        // mismatch, the result carries both descriptions and makes the open fail instead of
        // running against a wrong schema.
        final TableInfo _existing = TableInfo.read(_db, "diffusions");
        if (! _info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "diffusions(fr.talraria.acemymusic.donnees.DiffusionMaRadio).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f1b9f5ae162af990ae46a5dbd8bce0f8", "70dce587d0f2f366ba9b41d5c1381f95");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // With no shadow tables and no views, only changes to `diffusions` notify observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "diffusions");
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread, since it blocks on a full delete, a checkpoint and a vacuum.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Rows are deleted rather than the table dropped, so the schema and index stay in place.
      _db.execSQL("DELETE FROM `diffusions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint's cursor is closed at once; only the checkpoint itself matters. VACUUM is
      // skipped while an outer transaction is still open, because SQLite cannot vacuum inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the converters it needs; DiffusionsDao is the only DAO declared here.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DiffusionsDao.class, DiffusionsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: this database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty: no automatic migrations are supplied here, so any version change has to be handled by
    // the database configuration.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DiffusionsDao diffusions() {
    // Double-checked locking. If two threads call at once, both may see null, but only one creates
    // the DAO inside the lock; the second then finds it set and returns the same instance.
    if (_diffusionsDao != null) {
      return _diffusionsDao;
    } else {
      synchronized(this) {
        if(_diffusionsDao == null) {
          _diffusionsDao = new DiffusionsDao_Impl(this);
        }
        return _diffusionsDao;
      }
    }
  }
}
