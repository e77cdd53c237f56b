/*
 * Opens, checks and serves a local SQLite database of twelve tables through the Room library, and
 * hands out nine data-access objects bound to it. createOpenHelper wires a callback into the
 * SQLite open helper. On a new file the callback creates every table and index and stamps an
 * identity hash; on a destructive reset it drops them all; on each open it stores the database and
 * starts change tracking. A validation step compares the real schema with the expected one, table
 * by table. createInvalidationTracker names the same twelve tables so observers learn of writes,
 * clearAllTables empties them in one transaction, and the DAO accessors build each DAO once,
 * lazily, using the database instance as their shared lock.
 */
package fr.talraria.acemymusic.donnees;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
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

/**
 * Concrete database class. Each table name appears in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables. Adding, renaming or reshaping a
 * table means editing all of them in step: the CREATE text, the expected TableInfo, the
 * watched-table list and the version number passed to the delegate.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BaseLocale_Impl extends BaseLocale {
  // This field and the eight below hold DAO instances built lazily by the accessors at the end of
  // the class. They are volatile so that a DAO built under the lock by one thread is seen fully
  // built by another thread that reads the field without locking.
  private volatile LocauxDao _locauxDao;

  private volatile AssociationsDao _associationsDao;

  private volatile FichiersDao _fichiersDao;

  private volatile AttentesDao _attentesDao;

  private volatile ValidesDao _validesDao;

  private volatile ACorrigerDao _aCorrigerDao;

  private volatile AnalysesSonDao _analysesSonDao;

  private volatile TagsConnusDao _tagsConnusDao;

  private volatile PassagesParlesDao _passagesParlesDao;

  // Builds the SQLite open helper whose callback drives table creation, destructive reset,
  // migration hooks and schema validation. The helper itself comes from the factory in the
  // configuration, so the caller chooses the concrete SQLite implementation.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 16 given to the delegate is the schema version. The two strings after the delegate are
    // the expected identity hash and the legacy hash. The first must equal the literal inserted
    // into room_master_table in createAllTables, because Room compares the stored value with these
    // when it opens an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(16) {
      // Runs only CREATE statements and the hash stamp. Every table and index uses IF NOT EXISTS,
      // so a second run over existing tables leaves them and their rows untouched.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // analyses_son is keyed by the text column cle. sv, dv, tv and dureeRas carry DEFAULT 0,
        // and that text must stay identical to the "0" default strings expected in
        // onValidateSchema, or validation fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `analyses_son` (`cle` TEXT NOT NULL, `code` TEXT, `version` INTEGER NOT NULL, `lufs` REAL, `crete` REAL, `dureeMs` INTEGER, `origine` TEXT NOT NULL, `le` INTEGER NOT NULL, `siteConnu` INTEGER NOT NULL, `siteDemandeLe` INTEGER NOT NULL, `pcConnu` INTEGER NOT NULL, `echecs` INTEGER NOT NULL, `sv` INTEGER NOT NULL DEFAULT 0, `dv` INTEGER NOT NULL DEFAULT 0, `tv` INTEGER NOT NULL DEFAULT 0, `bpm` REAL, `bpmConfiance` REAL, `dureeReelleMs` INTEGER, `dureeRas` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cle`))");
        // titres numbers its rows with an AUTOINCREMENT integer num, so SQLite does not reuse the
        // number of a deleted row. fin, methode and pochette are its only nullable columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `titres` (`num` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `station` TEXT NOT NULL, `artiste` TEXT NOT NULL, `titre` TEXT NOT NULL, `cle` TEXT NOT NULL, `debut` INTEGER NOT NULL, `fin` INTEGER, `methode` TEXT, `origine` TEXT NOT NULL, `pochette` TEXT)");
        // Because this index is unique, a second row with a station and debut pair already present
        // is a constraint violation. The insert fails unless the statement names another conflict
        // action.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_titres_station_debut` ON `titres` (`station`, `debut`)");
        // Non-unique index for lookups by cle; several titres rows may share one cle.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_titres_cle` ON `titres` (`cle`)");
        // extraits also numbers its rows with an AUTOINCREMENT num. Its text id is a separate
        // identifier, kept unique by the next index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `extraits` (`num` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT NOT NULL, `artiste` TEXT NOT NULL, `titre` TEXT NOT NULL, `cle` TEXT NOT NULL, `station` TEXT, `position` INTEGER, `duree` INTEGER NOT NULL, `methode` TEXT, `le` INTEGER NOT NULL, `origine` TEXT NOT NULL)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_extraits_id` ON `extraits` (`id`)");
        // Non-unique, so many extraits rows may carry the same cle.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_extraits_cle` ON `extraits` (`cle`)");
        // empreintes has a three-column primary key, so one hash may repeat as long as the whole
        // triple differs. For example, (7, 1, 0) and (7, 1, 40) can both be stored, but inserting
        // (7, 1, 40) a second time conflicts.
        db.execSQL("CREATE TABLE IF NOT EXISTS `empreintes` (`hash` INTEGER NOT NULL, `extrait` INTEGER NOT NULL, `decalage` INTEGER NOT NULL, PRIMARY KEY(`hash`, `extrait`, `decalage`))");
        // Together with the next index, this allows searching by hash alone or by extrait alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_empreintes_hash` ON `empreintes` (`hash`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_empreintes_extrait` ON `empreintes` (`extrait`)");
        // locaux holds one row per cle, with morceau stored as an integer and artiste and titre
        // required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `locaux` (`cle` TEXT NOT NULL, `morceau` INTEGER NOT NULL, `artiste` TEXT NOT NULL, `titre` TEXT NOT NULL, PRIMARY KEY(`cle`))");
        // The four defaults here ('main', 'sure', 'main', 0) are repeated, inner quotes included,
        // in the expected columns of onValidateSchema. Changing a default on one side only makes
        // validation fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS `associations` (`cle` TEXT NOT NULL, `uri` TEXT NOT NULL, `le` INTEGER NOT NULL, `origine` TEXT NOT NULL DEFAULT 'main', `confiance` TEXT NOT NULL DEFAULT 'sure', `source` TEXT NOT NULL DEFAULT 'main', `cleAudio` TEXT, `dureeMs` INTEGER, `mbid` TEXT, `chromaprint` TEXT, `aRetrouver` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cle`))");
        // fichiers keys on an integer id without AUTOINCREMENT. Of its 39 columns, lectures is the
        // only one with a default.
        db.execSQL("CREATE TABLE IF NOT EXISTS `fichiers` (`id` INTEGER NOT NULL, `uri` TEXT NOT NULL, `nom` TEXT NOT NULL, `dossier` TEXT NOT NULL, `taille` INTEGER NOT NULL, `modifie` INTEGER NOT NULL, `dureeMs` INTEGER NOT NULL, `artiste` TEXT NOT NULL, `titre` TEXT NOT NULL, `album` TEXT NOT NULL, `albumId` INTEGER, `annee` INTEGER, `cles` TEXT NOT NULL, `mime` TEXT, `format` TEXT NOT NULL, `debitKbps` INTEGER, `frequenceHz` INTEGER, `pochette` TEXT, `bpm` REAL, `bpmConfiance` REAL, `volumeLufs` REAL, `gainDb` REAL, `crete` REAL, `qualite` TEXT, `sha256` TEXT, `cleAudio` TEXT, `vu` INTEGER NOT NULL, `source` TEXT NOT NULL, `lectures` INTEGER NOT NULL DEFAULT 0, `derniereLecture` INTEGER, `chromaprint` TEXT, `chromaprintDuree` INTEGER, `acoustidScore` REAL, `recordingMbid` TEXT, `identifiants` TEXT, `piste` TEXT, `disque` TEXT, `artisteAlbum` TEXT, `anneeAlbum` INTEGER, PRIMARY KEY(`id`))");
        // The uri index is not unique, so the schema itself allows two rows with the same uri.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_fichiers_uri` ON `fichiers` (`uri`)");
        // attentes and the valides table below are both keyed by cle, and all of their columns are
        // required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attentes` (`cle` TEXT NOT NULL, `artiste` TEXT NOT NULL, `titre` TEXT NOT NULL, `depuis` INTEGER NOT NULL, `appli` TEXT NOT NULL, PRIMARY KEY(`cle`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `valides` (`cle` TEXT NOT NULL, `artiste` TEXT NOT NULL, `titre` TEXT NOT NULL, `station` TEXT NOT NULL, `le` INTEGER NOT NULL, PRIMARY KEY(`cle`))");
        // a_corriger and tags_connus key on an integer id without AUTOINCREMENT. Their text
        // payloads (raisons, etat, tags) are required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `a_corriger` (`id` INTEGER NOT NULL, `raisons` TEXT NOT NULL, `etat` TEXT NOT NULL, `le` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `tags_connus` (`id` INTEGER NOT NULL, `tags` TEXT NOT NULL, `le` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // passages_parles allows null finOuverture and debutFermeture values, while version and le
        // are required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `passages_parles` (`cle` TEXT NOT NULL, `version` INTEGER NOT NULL, `finOuverture` REAL, `debutFermeture` REAL, `le` INTEGER NOT NULL, PRIMARY KEY(`cle`))");
        // Room's bookkeeping table. Its row with id 42 holds the identity hash of this schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the single row on a re-run instead of adding another. The
        // hash literal must match the first hash argument given to RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f8c18637bf403aa4a412e89a5373e10e')");
      }

      // Drops every table, and SQLite removes each table's indexes along with it. It then tells
      // registered callbacks that a destructive migration took place. Recreating the tables is a
      // separate step, done through createAllTables.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The drop order does not matter, because the schema declares no foreign keys between
        // these tables.
        db.execSQL("DROP TABLE IF EXISTS `analyses_son`");
        db.execSQL("DROP TABLE IF EXISTS `titres`");
        db.execSQL("DROP TABLE IF EXISTS `extraits`");
        db.execSQL("DROP TABLE IF EXISTS `empreintes`");
        db.execSQL("DROP TABLE IF EXISTS `locaux`");
        db.execSQL("DROP TABLE IF EXISTS `associations`");
        db.execSQL("DROP TABLE IF EXISTS `fichiers`");
        db.execSQL("DROP TABLE IF EXISTS `attentes`");
        db.execSQL("DROP TABLE IF EXISTS `valides`");
        db.execSQL("DROP TABLE IF EXISTS `a_corriger`");
        db.execSQL("DROP TABLE IF EXISTS `tags_connus`");
        db.execSQL("DROP TABLE IF EXISTS `passages_parles`");
        // mCallbacks is copied to a local once, so the loop runs over one list. A null value means
        // no callbacks were registered.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs once the tables of a new file exist and only forwards the event to registered
      // callbacks, in list order.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs every time the file is opened, after any creation or migration.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The base class must hold the open database before change tracking is set up and before
        // user callbacks run, since either may query through it.
        mDatabase = db;
        // Prepares change tracking on this connection, so that writes to the tables listed in
        // createInvalidationTracker reach observers.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          // User onOpen callbacks come last, when both the database reference and the tracker are
          // ready.
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before any migration step.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any full-text-search sync triggers before migrations alter tables, so the
        // triggers do not fire against changing table shapes.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is needed after migrations, so this stays empty.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the twelve tables in a fixed order. For each one it builds the expected TableInfo
      // and compares it with what TableInfo.read finds in the file. The first table that differs
      // ends the check with false and a message naming the table, its entity class and both
      // descriptions. The result is true only when all twelve match.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each Column takes a name, a declared type, a not-null flag, a position in the primary
        // key (0 when the column is not part of it) and default SQL text. Here cle has position 1
        // as the sole key column, matching PRIMARY KEY(`cle`). The capacity 19 is the column
        // count.
        final HashMap<String, TableInfo.Column> _columnsAnalysesSon = new HashMap<String, TableInfo.Column>(19);
        _columnsAnalysesSon.put("cle", new TableInfo.Column("cle", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("lufs", new TableInfo.Column("lufs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("crete", new TableInfo.Column("crete", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("dureeMs", new TableInfo.Column("dureeMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("origine", new TableInfo.Column("origine", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("le", new TableInfo.Column("le", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("siteConnu", new TableInfo.Column("siteConnu", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("siteDemandeLe", new TableInfo.Column("siteDemandeLe", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("pcConnu", new TableInfo.Column("pcConnu", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("echecs", new TableInfo.Column("echecs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("sv", new TableInfo.Column("sv", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("dv", new TableInfo.Column("dv", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("tv", new TableInfo.Column("tv", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("bpm", new TableInfo.Column("bpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("bpmConfiance", new TableInfo.Column("bpmConfiance", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("dureeReelleMs", new TableInfo.Column("dureeReelleMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysesSon.put("dureeRas", new TableInfo.Column("dureeRas", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // An empty set is part of the comparison, so the table in the file must also carry no
        // foreign keys and no indexes for the two descriptions to be equal.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnalysesSon = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnalysesSon = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnalysesSon = new TableInfo("analyses_son", _columnsAnalysesSon, _foreignKeysAnalysesSon, _indicesAnalysesSon);
        final TableInfo _existingAnalysesSon = TableInfo.read(db, "analyses_son");
        // Returning here skips every later table, so a failure report describes only the first
        // table that differs.
        if (!_infoAnalysesSon.equals(_existingAnalysesSon)) {
          return new RoomOpenHelper.ValidationResult(false, "analyses_son(fr.talraria.acemymusic.donnees.AnalyseSonLocale).\n"
                  + " Expected:\n" + _infoAnalysesSon + "\n"
                  + " Found:\n" + _existingAnalysesSon);
        }
        // titres: num has key position 1. AUTOINCREMENT is not part of the column description, so
        // it is not compared.
        final HashMap<String, TableInfo.Column> _columnsTitres = new HashMap<String, TableInfo.Column>(10);
        _columnsTitres.put("num", new TableInfo.Column("num", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTitres.put("station", new TableInfo.Column("station", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTitres.put("artiste", new TableInfo.Column("artiste", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTitres.put("titre", new TableInfo.Column("titre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTitres.put("cle", new TableInfo.Column("cle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTitres.put("debut", new TableInfo.Column("debut", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTitres.put("fin", new TableInfo.Column("fin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTitres.put("methode", new TableInfo.Column("methode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTitres.put("origine", new TableInfo.Column("origine", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTitres.put("pochette", new TableInfo.Column("pochette", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTitres = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTitres = new HashSet<TableInfo.Index>(2);
        // Each Index takes a name, a unique flag, its columns and their sort orders. The "ASC"
        // list must have one entry per listed column, here two, for station and debut.
        _indicesTitres.add(new TableInfo.Index("index_titres_station_debut", true, Arrays.asList("station", "debut"), Arrays.asList("ASC", "ASC")));
        _indicesTitres.add(new TableInfo.Index("index_titres_cle", false, Arrays.asList("cle"), Arrays.asList("ASC")));
        final TableInfo _infoTitres = new TableInfo("titres", _columnsTitres, _foreignKeysTitres, _indicesTitres);
        final TableInfo _existingTitres = TableInfo.read(db, "titres");
        if (!_infoTitres.equals(_existingTitres)) {
          return new RoomOpenHelper.ValidationResult(false, "titres(fr.talraria.acemymusic.donnees.TitreLocal).\n"
                  + " Expected:\n" + _infoTitres + "\n"
                  + " Found:\n" + _existingTitres);
        }
        // extraits: num is the key, and id is covered by the unique index listed below rather than
        // by the key.
        final HashMap<String, TableInfo.Column> _columnsExtraits = new HashMap<String, TableInfo.Column>(11);
        _columnsExtraits.put("num", new TableInfo.Column("num", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("artiste", new TableInfo.Column("artiste", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("titre", new TableInfo.Column("titre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("cle", new TableInfo.Column("cle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("station", new TableInfo.Column("station", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("position", new TableInfo.Column("position", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("duree", new TableInfo.Column("duree", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("methode", new TableInfo.Column("methode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("le", new TableInfo.Column("le", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraits.put("origine", new TableInfo.Column("origine", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExtraits = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExtraits = new HashSet<TableInfo.Index>(2);
        _indicesExtraits.add(new TableInfo.Index("index_extraits_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        _indicesExtraits.add(new TableInfo.Index("index_extraits_cle", false, Arrays.asList("cle"), Arrays.asList("ASC")));
        final TableInfo _infoExtraits = new TableInfo("extraits", _columnsExtraits, _foreignKeysExtraits, _indicesExtraits);
        final TableInfo _existingExtraits = TableInfo.read(db, "extraits");
        if (!_infoExtraits.equals(_existingExtraits)) {
          return new RoomOpenHelper.ValidationResult(false, "extraits(fr.talraria.acemymusic.donnees.ExtraitLocal).\n"
                  + " Expected:\n" + _infoExtraits + "\n"
                  + " Found:\n" + _existingExtraits);
        }
        // empreintes: the key positions 1, 2 and 3 follow the order in PRIMARY KEY(`hash`,
        // `extrait`, `decalage`). Swapping two positions would describe a different key and fail
        // validation.
        final HashMap<String, TableInfo.Column> _columnsEmpreintes = new HashMap<String, TableInfo.Column>(3);
        _columnsEmpreintes.put("hash", new TableInfo.Column("hash", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmpreintes.put("extrait", new TableInfo.Column("extrait", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmpreintes.put("decalage", new TableInfo.Column("decalage", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmpreintes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmpreintes = new HashSet<TableInfo.Index>(2);
        _indicesEmpreintes.add(new TableInfo.Index("index_empreintes_hash", false, Arrays.asList("hash"), Arrays.asList("ASC")));
        _indicesEmpreintes.add(new TableInfo.Index("index_empreintes_extrait", false, Arrays.asList("extrait"), Arrays.asList("ASC")));
        final TableInfo _infoEmpreintes = new TableInfo("empreintes", _columnsEmpreintes, _foreignKeysEmpreintes, _indicesEmpreintes);
        final TableInfo _existingEmpreintes = TableInfo.read(db, "empreintes");
        if (!_infoEmpreintes.equals(_existingEmpreintes)) {
          return new RoomOpenHelper.ValidationResult(false, "empreintes(fr.talraria.acemymusic.donnees.EmpreinteLocale).\n"
                  + " Expected:\n" + _infoEmpreintes + "\n"
                  + " Found:\n" + _existingEmpreintes);
        }
        // locaux: four required columns, keyed on cle.
        final HashMap<String, TableInfo.Column> _columnsLocaux = new HashMap<String, TableInfo.Column>(4);
        _columnsLocaux.put("cle", new TableInfo.Column("cle", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocaux.put("morceau", new TableInfo.Column("morceau", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocaux.put("artiste", new TableInfo.Column("artiste", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocaux.put("titre", new TableInfo.Column("titre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocaux = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocaux = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocaux = new TableInfo("locaux", _columnsLocaux, _foreignKeysLocaux, _indicesLocaux);
        final TableInfo _existingLocaux = TableInfo.read(db, "locaux");
        if (!_infoLocaux.equals(_existingLocaux)) {
          return new RoomOpenHelper.ValidationResult(false, "locaux(fr.talraria.acemymusic.donnees.MorceauLocal).\n"
                  + " Expected:\n" + _infoLocaux + "\n"
                  + " Found:\n" + _existingLocaux);
        }
        // associations: defaults are compared as SQL text, so "'main'" keeps its inner quotes
        // exactly as in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsAssociations = new HashMap<String, TableInfo.Column>(11);
        _columnsAssociations.put("cle", new TableInfo.Column("cle", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssociations.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssociations.put("le", new TableInfo.Column("le", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssociations.put("origine", new TableInfo.Column("origine", "TEXT", true, 0, "'main'", TableInfo.CREATED_FROM_ENTITY));
        _columnsAssociations.put("confiance", new TableInfo.Column("confiance", "TEXT", true, 0, "'sure'", TableInfo.CREATED_FROM_ENTITY));
        _columnsAssociations.put("source", new TableInfo.Column("source", "TEXT", true, 0, "'main'", TableInfo.CREATED_FROM_ENTITY));
        _columnsAssociations.put("cleAudio", new TableInfo.Column("cleAudio", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssociations.put("dureeMs", new TableInfo.Column("dureeMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssociations.put("mbid", new TableInfo.Column("mbid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAssociations.put("chromaprint", new TableInfo.Column("chromaprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // aRetrouver is the one integer column here with a default; the compared text is "0".
        _columnsAssociations.put("aRetrouver", new TableInfo.Column("aRetrouver", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssociations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssociations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssociations = new TableInfo("associations", _columnsAssociations, _foreignKeysAssociations, _indicesAssociations);
        final TableInfo _existingAssociations = TableInfo.read(db, "associations");
        if (!_infoAssociations.equals(_existingAssociations)) {
          return new RoomOpenHelper.ValidationResult(false, "associations(fr.talraria.acemymusic.donnees.AssociationLocale).\n"
                  + " Expected:\n" + _infoAssociations + "\n"
                  + " Found:\n" + _existingAssociations);
        }
        // fichiers: 39 expected columns, the largest table. Every column must appear here with the
        // same nullability as in its CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsFichiers = new HashMap<String, TableInfo.Column>(39);
        _columnsFichiers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("nom", new TableInfo.Column("nom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("dossier", new TableInfo.Column("dossier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("taille", new TableInfo.Column("taille", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("modifie", new TableInfo.Column("modifie", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("dureeMs", new TableInfo.Column("dureeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("artiste", new TableInfo.Column("artiste", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("titre", new TableInfo.Column("titre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("album", new TableInfo.Column("album", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("albumId", new TableInfo.Column("albumId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("annee", new TableInfo.Column("annee", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("cles", new TableInfo.Column("cles", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("mime", new TableInfo.Column("mime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("format", new TableInfo.Column("format", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("debitKbps", new TableInfo.Column("debitKbps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("frequenceHz", new TableInfo.Column("frequenceHz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("pochette", new TableInfo.Column("pochette", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("bpm", new TableInfo.Column("bpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("bpmConfiance", new TableInfo.Column("bpmConfiance", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("volumeLufs", new TableInfo.Column("volumeLufs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("gainDb", new TableInfo.Column("gainDb", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("crete", new TableInfo.Column("crete", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("qualite", new TableInfo.Column("qualite", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("sha256", new TableInfo.Column("sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("cleAudio", new TableInfo.Column("cleAudio", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("vu", new TableInfo.Column("vu", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // lectures is the only fichiers column with a default, so it is the only one given
        // non-null default text here.
        _columnsFichiers.put("lectures", new TableInfo.Column("lectures", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("derniereLecture", new TableInfo.Column("derniereLecture", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("chromaprint", new TableInfo.Column("chromaprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("chromaprintDuree", new TableInfo.Column("chromaprintDuree", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("acoustidScore", new TableInfo.Column("acoustidScore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("recordingMbid", new TableInfo.Column("recordingMbid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("identifiants", new TableInfo.Column("identifiants", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("piste", new TableInfo.Column("piste", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("disque", new TableInfo.Column("disque", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("artisteAlbum", new TableInfo.Column("artisteAlbum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichiers.put("anneeAlbum", new TableInfo.Column("anneeAlbum", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFichiers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFichiers = new HashSet<TableInfo.Index>(1);
        // The single expected index, non-unique on uri.
        _indicesFichiers.add(new TableInfo.Index("index_fichiers_uri", false, Arrays.asList("uri"), Arrays.asList("ASC")));
        final TableInfo _infoFichiers = new TableInfo("fichiers", _columnsFichiers, _foreignKeysFichiers, _indicesFichiers);
        final TableInfo _existingFichiers = TableInfo.read(db, "fichiers");
        if (!_infoFichiers.equals(_existingFichiers)) {
          return new RoomOpenHelper.ValidationResult(false, "fichiers(fr.talraria.acemymusic.donnees.FichierIndexe).\n"
                  + " Expected:\n" + _infoFichiers + "\n"
                  + " Found:\n" + _existingFichiers);
        }
        // attentes: five required columns, keyed on cle, with depuis stored as an integer.
        final HashMap<String, TableInfo.Column> _columnsAttentes = new HashMap<String, TableInfo.Column>(5);
        _columnsAttentes.put("cle", new TableInfo.Column("cle", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttentes.put("artiste", new TableInfo.Column("artiste", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttentes.put("titre", new TableInfo.Column("titre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttentes.put("depuis", new TableInfo.Column("depuis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttentes.put("appli", new TableInfo.Column("appli", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttentes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttentes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttentes = new TableInfo("attentes", _columnsAttentes, _foreignKeysAttentes, _indicesAttentes);
        final TableInfo _existingAttentes = TableInfo.read(db, "attentes");
        if (!_infoAttentes.equals(_existingAttentes)) {
          return new RoomOpenHelper.ValidationResult(false, "attentes(fr.talraria.acemymusic.donnees.AttenteRattachement).\n"
                  + " Expected:\n" + _infoAttentes + "\n"
                  + " Found:\n" + _existingAttentes);
        }
        // valides: five required columns, keyed on cle.
        final HashMap<String, TableInfo.Column> _columnsValides = new HashMap<String, TableInfo.Column>(5);
        _columnsValides.put("cle", new TableInfo.Column("cle", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValides.put("artiste", new TableInfo.Column("artiste", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValides.put("titre", new TableInfo.Column("titre", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValides.put("station", new TableInfo.Column("station", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsValides.put("le", new TableInfo.Column("le", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysValides = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesValides = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoValides = new TableInfo("valides", _columnsValides, _foreignKeysValides, _indicesValides);
        final TableInfo _existingValides = TableInfo.read(db, "valides");
        if (!_infoValides.equals(_existingValides)) {
          return new RoomOpenHelper.ValidationResult(false, "valides(fr.talraria.acemymusic.donnees.TitreValide).\n"
                  + " Expected:\n" + _infoValides + "\n"
                  + " Found:\n" + _existingValides);
        }
        // a_corriger: integer id key plus required raisons, etat and le.
        final HashMap<String, TableInfo.Column> _columnsACorriger = new HashMap<String, TableInfo.Column>(4);
        _columnsACorriger.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACorriger.put("raisons", new TableInfo.Column("raisons", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACorriger.put("etat", new TableInfo.Column("etat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACorriger.put("le", new TableInfo.Column("le", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysACorriger = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesACorriger = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoACorriger = new TableInfo("a_corriger", _columnsACorriger, _foreignKeysACorriger, _indicesACorriger);
        final TableInfo _existingACorriger = TableInfo.read(db, "a_corriger");
        if (!_infoACorriger.equals(_existingACorriger)) {
          return new RoomOpenHelper.ValidationResult(false, "a_corriger(fr.talraria.acemymusic.donnees.LigneACorriger).\n"
                  + " Expected:\n" + _infoACorriger + "\n"
                  + " Found:\n" + _existingACorriger);
        }
        // tags_connus: integer id key, required tags text and le.
        final HashMap<String, TableInfo.Column> _columnsTagsConnus = new HashMap<String, TableInfo.Column>(3);
        _columnsTagsConnus.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagsConnus.put("tags", new TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagsConnus.put("le", new TableInfo.Column("le", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTagsConnus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTagsConnus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTagsConnus = new TableInfo("tags_connus", _columnsTagsConnus, _foreignKeysTagsConnus, _indicesTagsConnus);
        final TableInfo _existingTagsConnus = TableInfo.read(db, "tags_connus");
        if (!_infoTagsConnus.equals(_existingTagsConnus)) {
          return new RoomOpenHelper.ValidationResult(false, "tags_connus(fr.talraria.acemymusic.donnees.TagsConnusLocal).\n"
                  + " Expected:\n" + _infoTagsConnus + "\n"
                  + " Found:\n" + _existingTagsConnus);
        }
        // passages_parles: cle key; finOuverture and debutFermeture are nullable reals.
        final HashMap<String, TableInfo.Column> _columnsPassagesParles = new HashMap<String, TableInfo.Column>(5);
        _columnsPassagesParles.put("cle", new TableInfo.Column("cle", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassagesParles.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassagesParles.put("finOuverture", new TableInfo.Column("finOuverture", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassagesParles.put("debutFermeture", new TableInfo.Column("debutFermeture", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPassagesParles.put("le", new TableInfo.Column("le", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPassagesParles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPassagesParles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPassagesParles = new TableInfo("passages_parles", _columnsPassagesParles, _foreignKeysPassagesParles, _indicesPassagesParles);
        final TableInfo _existingPassagesParles = TableInfo.read(db, "passages_parles");
        if (!_infoPassagesParles.equals(_existingPassagesParles)) {
          return new RoomOpenHelper.ValidationResult(false, "passages_parles(fr.talraria.acemymusic.donnees.PassageParleLocal).\n"
                  + " Expected:\n" + _infoPassagesParles + "\n"
                  + " Found:\n" + _existingPassagesParles);
        }
        // Reached only when all twelve tables matched, so there is no message to give.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f8c18637bf403aa4a412e89a5373e10e", "ecaa4ff2ed8c1c445a26e583c9f42348");
    // Packs the context, the file name and the callback above into the configuration the factory
    // expects.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory taken from the configuration builds the helper that the base class will open
    // through.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the twelve tables watched for writes. Both maps stay empty because the schema has no
  // shadow tables and no views. A table left out of this list would not notify observers when it
  // changes.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names must be spelled exactly as in the CREATE statements, since the tracker refers to
    // the tables by name.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "analyses_son","titres","extraits","empreintes","locaux","associations","fichiers","attentes","valides","a_corriger","tags_connus","passages_parles");
  }

  // Deletes every row from all twelve tables but keeps the tables, their indexes and the
  // room_master_table row.
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the database was configured to allow it, because
    // the work below blocks on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All twelve deletes share one transaction. If any of them throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back every delete.
      super.beginTransaction();
      // The delete order does not matter, since no foreign keys link the tables.
      _db.execSQL("DELETE FROM `analyses_son`");
      _db.execSQL("DELETE FROM `titres`");
      _db.execSQL("DELETE FROM `extraits`");
      _db.execSQL("DELETE FROM `empreintes`");
      _db.execSQL("DELETE FROM `locaux`");
      _db.execSQL("DELETE FROM `associations`");
      _db.execSQL("DELETE FROM `fichiers`");
      _db.execSQL("DELETE FROM `attentes`");
      _db.execSQL("DELETE FROM `valides`");
      _db.execSQL("DELETE FROM `a_corriger`");
      _db.execSQL("DELETE FROM `tags_connus`");
      _db.execSQL("DELETE FROM `passages_parles`");
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction is closed whether the deletes succeeded or failed.
      super.endTransaction();
      // A full checkpoint moves write-ahead log content into the main file. The cursor is closed
      // at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller already held an outer transaction,
      // endTransaction leaves it open and this step is skipped.
      if (!_db.inTransaction()) {
        // Rebuilds the file to release the space freed by the deletes.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each of the nine DAO interfaces to the converter classes its implementation asks for, so
  // the base class can match them against the converters supplied in the configuration.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LocauxDao.class, LocauxDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AssociationsDao.class, AssociationsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FichiersDao.class, FichiersDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AttentesDao.class, AttentesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ValidesDao.class, ValidesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ACorrigerDao.class, ACorrigerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AnalysesSonDao.class, AnalysesSonDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TagsConnusDao.class, TagsConnusDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PassagesParlesDao.class, PassagesParlesDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration spec classes are required, so a new empty set is returned on each call.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No automatic migration steps come from here, so the returned list is empty and the spec map
  // argument is not read.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The unlocked read serves every call after the first. The second
  // null check inside the lock stops two racing threads from each building a DAO, so both return
  // the same instance.
  @Override
  public LocauxDao locaux() {
    if (_locauxDao != null) {
      return _locauxDao;
    } else {
      // The lock is the database object itself, shared by all nine accessors, so a first call here
      // waits while another accessor is building its DAO.
      synchronized(this) {
        if(_locauxDao == null) {
          _locauxDao = new LocauxDao_Impl(this);
        }
        return _locauxDao;
      }
    }
  }

  // Same pattern as locaux(): one AssociationsDao_Impl per database, created on first use.
  @Override
  public AssociationsDao associations() {
    if (_associationsDao != null) {
      return _associationsDao;
    } else {
      synchronized(this) {
        if(_associationsDao == null) {
          _associationsDao = new AssociationsDao_Impl(this);
        }
        return _associationsDao;
      }
    }
  }

  // Builds the FichiersDao_Impl on first call and returns the same object afterwards.
  @Override
  public FichiersDao fichiers() {
    if (_fichiersDao != null) {
      return _fichiersDao;
    } else {
      synchronized(this) {
        if(_fichiersDao == null) {
          _fichiersDao = new FichiersDao_Impl(this);
        }
        return _fichiersDao;
      }
    }
  }

  // One AttentesDao_Impl per database, created under the shared lock.
  @Override
  public AttentesDao attentes() {
    if (_attentesDao != null) {
      return _attentesDao;
    } else {
      synchronized(this) {
        if(_attentesDao == null) {
          _attentesDao = new AttentesDao_Impl(this);
        }
        return _attentesDao;
      }
    }
  }

  // Lazily builds the ValidesDao_Impl. The volatile field makes the finished object visible to
  // later unlocked reads.
  @Override
  public ValidesDao valides() {
    if (_validesDao != null) {
      return _validesDao;
    } else {
      synchronized(this) {
        if(_validesDao == null) {
          _validesDao = new ValidesDao_Impl(this);
        }
        return _validesDao;
      }
    }
  }

  // One ACorrigerDao_Impl per database, created on first use under the shared lock.
  @Override
  public ACorrigerDao aCorriger() {
    if (_aCorrigerDao != null) {
      return _aCorrigerDao;
    } else {
      synchronized(this) {
        if(_aCorrigerDao == null) {
          _aCorrigerDao = new ACorrigerDao_Impl(this);
        }
        return _aCorrigerDao;
      }
    }
  }

  // Lazily builds the AnalysesSonDao_Impl for this database and then reuses it.
  @Override
  public AnalysesSonDao analysesSon() {
    if (_analysesSonDao != null) {
      return _analysesSonDao;
    } else {
      synchronized(this) {
        if(_analysesSonDao == null) {
          _analysesSonDao = new AnalysesSonDao_Impl(this);
        }
        return _analysesSonDao;
      }
    }
  }

  // One TagsConnusDao_Impl per database; the second null check inside the lock prevents a
  // duplicate.
  @Override
  public TagsConnusDao tagsConnus() {
    if (_tagsConnusDao != null) {
      return _tagsConnusDao;
    } else {
      synchronized(this) {
        if(_tagsConnusDao == null) {
          _tagsConnusDao = new TagsConnusDao_Impl(this);
        }
        return _tagsConnusDao;
      }
    }
  }

  // Last accessor: lazily builds and reuses the PassagesParlesDao_Impl for this database.
  @Override
  public PassagesParlesDao passagesParles() {
    if (_passagesParlesDao != null) {
      return _passagesParlesDao;
    } else {
      synchronized(this) {
        if(_passagesParlesDao == null) {
          _passagesParlesDao = new PassagesParlesDao_Impl(this);
        }
        return _passagesParlesDao;
      }
    }
  }
}
