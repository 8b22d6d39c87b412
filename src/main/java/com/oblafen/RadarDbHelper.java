package com.oblafen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RadarDbHelper extends SQLiteOpenHelper {

    /**
     * Set once by getInstance and never cleared.
     */
    private static RadarDbHelper instance;

    /**
     * Static, so every helper shares one lock; lock and writeLock are the same object.
     */
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock writeLock = rwLock.writeLock();
    private final Lock lock = writeLock;
        
    private static SQLiteDatabase database = null;
    private ReentrantLock dbLock = new ReentrantLock();
   

    private RadarDbHelper(Context context) {
        // Raising the version number makes the platform call onUpgrade with the stored old
        // version.
        super(context, "radar.db", null, 16);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The lock is reentrant, so onUpgrade can call onCreate while already holding it
            // without deadlocking.
            writeLock.lock();

            // A fresh install gets zarea and zzoomlevel here directly; older databases receive
            // them through onUpgrade.
            db.execSQL(
                    "CREATE  TABLE \"camera\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"type\" VARCHAR, \"name\" VARCHAR, \"comm\" VARCHAR, "
                    + "\"author\" VARCHAR, \"authoremail\" VARCHAR, \"lat\" REAL, \"lon\" REAL, \"spd\" INTEGER, \"angle\" REAL, \"angletype\" INTEGER, "
                    + "\"mark\" NUMERIC, \"replies\" INTEGER, \"camera_id\" INTEGER, \"localdate\" DATETIME, \"publishdate\" DATETIME,"
                    + "\"props\" VARCHAR, \"voice\" VARCHAR, \"audiofile\" VARCHAR, \"zarea\" VARCHAR, \"zzoomlevel\" INTEGER )");
            db.execSQL("CREATE  INDEX \"camera_lat_lon\" ON \"camera\" (\"lat\" ASC, \"lon\" ASC)");
            db.execSQL("CREATE  INDEX \"camera_replies\" ON \"camera\" (\"replies\" DESC)");
            db.execSQL("CREATE  INDEX \"camera_mark\" ON \"camera\" (\"mark\" DESC)");
            db.execSQL("CREATE  INDEX \"camera_cam_id\" ON \"camera\" (\"camera_id\" DESC)");
            db.execSQL("CREATE  INDEX \"camera_pubdate\" ON \"camera\" (\"publishdate\" ASC)");
            db.execSQL("CREATE  INDEX \"camera_zoomlvl\" ON \"camera\" (\"zzoomlevel\" ASC)");

            db.execSQL("CREATE  TABLE \"comm\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"msg_id\" INTEGER, \"author\" VARCHAR, \"authoremail\" VARCHAR, "
                    + "\"date\" DATETIME DEFAULT CURRENT_TIMESTAMP, \"modified\" DATETIME DEFAULT CURRENT_TIMESTAMP, \"subject\" VARCHAR, "
                    + "\"msg\" VARCHAR, \"mark\" REAL, \"localdate\" DATETIME, \"publishdate\" DATETIME, \"camera_id\" INTEGER)");
            db.execSQL("CREATE  INDEX \"comm_msg_id\" ON \"comm\" (\"msg_id\")");
            db.execSQL("CREATE  INDEX \"comm_date\" ON \"comm\" (\"date\")");
            db.execSQL("CREATE  INDEX \"comm_mark\" ON \"comm\" (\"mark\")");
            db.execSQL("CREATE  INDEX \"comm_localdate\" ON \"comm\" (\"localdate\")");
            db.execSQL("CREATE  INDEX \"comm_camera\" ON \"comm\" (\"camera_id\")");

            db.execSQL("CREATE  TABLE \"country\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL, "
                    + "\"code\" VARCHAR, \"title\" VARCHAR)");
            db.execSQL("CREATE  INDEX \"country_code\" ON \"country\" (\"code\")");

            // Table used by PostErrorDao; rows with null publishdate are the unpublished ones,
            // which the index below helps find.
            db.execSQL("CREATE  TABLE \"post_error\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"type\" VARCHAR, \"value\" VARCHAR, "
                    + "\"msg\" VARCHAR, \"user\" VARCHAR, \"lat\" REAL, \"lon\" REAL, \"publishdate\" DATETIME)");
            db.execSQL("CREATE  INDEX \"post_error_pubdate\" ON \"post_error\" (\"publishdate\" ASC)");

            createTrackTable(db);
        } finally {
            writeLock.unlock();
        }
    }

    protected void createTrackTable(SQLiteDatabase db) {
        db.execSQL("CREATE  TABLE \"track\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , "
                + "\"lat\" REAL, \"lon\" REAL, \"zdate\" DATETIME,"
                + "\"zspeed\" INTEGER, \"zalert\" INTEGER, \"zangle\" INTEGER, "
                + "\"zaltitude\" REAL, \"zalertspd\" INTEGER,"
                + "\"zcamera_id\" INTEGER)");
        db.execSQL("CREATE  INDEX \"track_date\" ON \"track\" (\"zdate\" ASC)");
    }

    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            writeLock.lock();

            // Versions up to 10 lose all data. The return matters: the later ALTER steps would
            // fail on the rebuilt tables because those columns already exist.
            if (oldVersion <= 10) {
                Log.w(RadarDbHelper.class.getName(),
                        "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS camera");
                db.execSQL("DROP TABLE IF EXISTS comm");
                db.execSQL("DROP TABLE IF EXISTS country");
                db.execSQL("DROP TABLE IF EXISTS post_error");
                db.execSQL("DROP TABLE IF EXISTS track");
                onCreate(db);
                return;
            }
            
            // From 11 both audiofile and zarea are added, and from 12 only zarea. Control then
            // falls through to the block below, so an upgrade from 11 ends with audiofile, zarea
            // and zzoomlevel.
            if (oldVersion==11 || oldVersion==12) {
                Log.w(RadarDbHelper.class.getName(), 
                "Altering database from version " + oldVersion + " to "
                        + newVersion);
                
                if (oldVersion==11) {
                    db.execSQL("ALTER TABLE camera ADD COLUMN \"audiofile\" VARCHAR");
                }
                if (oldVersion==11 || oldVersion==12) {
                    db.execSQL("ALTER TABLE camera ADD COLUMN \"zarea\" VARCHAR");
                }
            }            
        
            // Covers versions 11 through 14; a database at 15 skips every step.
            if (oldVersion<=14) {
                Log.w(RadarDbHelper.class.getName(), 
                "Altering database from version " + oldVersion + " to "
                        + newVersion);
                db.execSQL("ALTER TABLE camera ADD COLUMN \"zzoomlevel\" INTEGER");
                
                //zoom 11: default
                //zoom 1:  type 'G'
                //zoom 12: mark < 5 (or null)
                db.execSQL("update camera set zzoomlevel=11 ");
                // Order matters because the later update wins: a type 'G' camera with mark 3 ends
                // at level 12, not 1.
                db.execSQL("update camera set zzoomlevel=1 where type='G'");
                db.execSQL("update camera set zzoomlevel=12 where mark < 5 or mark is null");

                // The index is created only after the column exists.
                db.execSQL("CREATE  INDEX \"camera_zoomlvl\" ON \"camera\" (\"zzoomlevel\" ASC)");
            }

        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns the shared helper, creating it on first use.
     *
     * @param context to use to open or create the database
     */
    public static synchronized RadarDbHelper getInstance(Context context) {
        // Synchronized so concurrent first calls build a single helper; later calls ignore their
        // context.
        if (instance == null)
            instance = new RadarDbHelper(context);

        return instance;
    }

    /**
     * The same lock is held during onCreate and onUpgrade, so callers can block schema work while
     * they hold it.
     */
    public Lock getWriteLock() {
        return writeLock;
    } 
    
    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            // Per-instance lock that serializes opening the connection.
            dbLock.lock();
            SQLiteDatabase db = super.getWritableDatabase();            
            // Runs on every call, not only on the first open.
            db.execSQL("PRAGMA read_uncommitted = true;");
            return db;
        } 
        catch (Exception ex)
        {
            // Rethrows unchanged; the finally block still releases dbLock.
            throw ex;
        }
        finally {
            dbLock.unlock();
        }
    }

    /**
     * Synchronized on the class like getInstance, so it cannot observe a half-built helper.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (instance != null) {
            return instance.getWritableDatabase();
        }
                
        return null;
    }
}
