/*
 * Stores radar cameras in the SQLite "camera" table and maps rows to RadarCamera objects. Every
 * read goes through readCamera, which takes the cached object for the row's id when there is one,
 * fills it from the row and caches it. updateCamera also caches after a matched update, but
 * insertCamera does not cache. The database handle is fetched again from RadarDbHelper on each
 * operation. All queries select the same column list, and its order fixes the cursor indices
 * readCamera uses.
 */
package com.oblafen;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.api.IGeoPoint;

/**
 * Access to the "camera" table with an unbounded in-memory cache by id. Cached objects are shared:
 * query reads refresh them from the row, a getCameraById cache hit returns them as they are.
 */
public class CameraDao
{
    /**
     * Holds the last handle from getDatabase; every method calls getDatabase again rather than
     * reading this field.
     */
    private SQLiteDatabase db;
    private RadarDbHelper dbHelper;
    /**
     * Keyed by camera id; int ids are boxed to Integer on put and on get, so both sides must use
     * the same int id.
     */
    private HashMap cache = new HashMap( 1000 );
    /**
     * readCamera reads by index, so position 0 is id, 12 is camera_id and 20 is zzoomlevel; a new
     * column must be appended here and read at its new index.
     */
    private String[] columns =
        new String[] { "id", "type", "name", "comm", "author", "authoremail", "lat", "lon", "spd",
                      "angle", "mark", "replies", "camera_id", "localdate", "publishdate", "angletype", "props",
                      "voice", "audiofile", "zarea", "zzoomlevel" };

    public CameraDao( RadarDbHelper dbHelper )
    {
        this.dbHelper = dbHelper;
        openDatabase( );
    }

    private void openDatabase( )
    {
        db = getDatabase( );
    }

    /**
     * Synchronized so the field update and the return happen together; each call replaces db with
     * whatever handle RadarDbHelper gives at that moment.
     */
    public synchronized SQLiteDatabase getDatabase( )
    {
        db = RadarDbHelper.getDatabase( );
        return db;
    }

    public void close( )
    {
        // Closes the helper itself, not just this DAO's handle.
        dbHelper.close( );
    }

    public RadarCamera insertCamera( RadarCamera camera )
    {
        ContentValues values = new ContentValues( );
        // An id of 0 means the camera has none yet, so the column is left out and SQLite assigns
        // the row id.
        if (camera.getId( ) != 0) {
            values.put( "id", camera.getId( ) );
        }
        values.put( "type", camera.getType( ) );
        values.put( "name", camera.getTitle( ) );
        values.put( "comm", camera.getRoad( ) );
        values.put( "author", camera.getAuthor( ) );
        values.put( "authoremail", camera.getAuthorEmail( ) );
        values.put( "lat", camera.getLatitude( ) );
        values.put( "lon", camera.getLongitude( ) );
        values.put( "spd", camera.getSpeedLimit( ) );
        values.put( "angle", camera.getHeading( ) );
        values.put( "angletype", camera.getShape( ) );
        values.put( "mark", camera.getMark( ) );
        values.put( "replies", camera.getCount( ) );
        values.put( "props", camera.getTags( ) );
        values.put( "voice", camera.getVoice( ) );

        // Nullable fields are left out of the insert when null, and note and path also when empty,
        // so the row gets the column default instead of an explicit value.
        if (camera.getCameraId( ) != null) {
            values.put( "camera_id", camera.getCameraId( ) );
        }
        if (camera.getCreated( ) != null) {
            values.put( "localdate", RadarApi.formatDateTime( camera.getCreated( ) ) );
        }
        if (camera.getPublishDate( ) != null) {
            values.put( "publishdate", RadarApi.formatDateTime( camera.getPublishDate( ) ) );
        }
        if (camera.getNote( ) != null && camera.getNote( )
            .length( ) > 0) {
            values.put( "audiofile", camera.getNote( ) );
        }

        if (camera.getPath( ) != null && camera.getPath( )
            .length( ) > 0) {
            values.put( "zarea", camera.getPath( ) );
        }
        if (camera.getZoomLevel( ) != null) {
            values.put( "zzoomlevel", camera.getZoomLevel( ) );
        }

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long insertId = getDatabase( ).insert( "camera", null, values );
        // Only a camera without an id takes the generated one, and the long is narrowed to int;
        // the camera is not put in the cache here.
        if (camera.getId( ) == 0) {
            camera.setId( (int) insertId );
        }
        return camera;
    }

    /**
     * Unlike insert, audiofile, zarea and zzoomlevel are always written, so null clears them.
     * camera_id is kept when null or 0 (readCamera reads a NULL camera_id as 0), the dates when null.
     */
    public RadarCamera updateCamera( RadarCamera camera )
    {
        ContentValues values = new ContentValues( );
        values.put( "type", camera.getType( ) );
        values.put( "name", camera.getTitle( ) );
        values.put( "comm", camera.getRoad( ) );
        values.put( "author", camera.getAuthor( ) );
        values.put( "authoremail", camera.getAuthorEmail( ) );
        values.put( "lat", camera.getLatitude( ) );
        values.put( "lon", camera.getLongitude( ) );
        values.put( "spd", camera.getSpeedLimit( ) );
        values.put( "angle", camera.getHeading( ) );
        values.put( "angletype", camera.getShape( ) );
        values.put( "mark", camera.getMark( ) );
        values.put( "replies", camera.getCount( ) );
        values.put( "props", camera.getTags( ) );
        values.put( "voice", camera.getVoice( ) );

        if (camera.getCameraId( ) != null && camera.getCameraId( ) != 0) {
            values.put( "camera_id", camera.getCameraId( ) );
        }
        if (camera.getCreated( ) != null) {
            values.put( "localdate", RadarApi.formatDateTime( camera.getCreated( ) ) );
        }
        if (camera.getPublishDate( ) != null) {
            values.put( "publishdate", RadarApi.formatDateTime( camera.getPublishDate( ) ) );
        }
        values.put( "audiofile", camera.getNote( ) );
        values.put( "zarea", camera.getPath( ) );
        values.put( "zzoomlevel", camera.getZoomLevel( ) );

        int rows =
            getDatabase( ).update( "camera", values, "id = ?", new String[] { String.valueOf( camera.getId( ) ) } );
        // When no row has this id, nothing is written and the object is not cached.
        if (rows > 0) {
            cacheCamera( camera );
        }
        return camera;
    }

    public RadarCamera getCameraById( String signId )
    {
        int id;
        RadarCamera camera = null;
        // Non-numeric text, and null, make Integer.valueOf throw NumberFormatException, which ends
        // here as a null result; for example "12a" gives null, while "12" looks up id 12.
        try {
            id = Integer.valueOf( signId )
                .intValue( );
            camera = getCameraById( id );
        } catch (NumberFormatException e) {
        }
        return camera;
    }

    public RadarCamera getCameraById( int id )
    {
        RadarCamera camera = null;
        // A cache hit returns the object without touching the database, so it can differ from the
        // row if the table was changed outside this DAO.
        camera = getCachedCamera( id );
        if (camera == null) {
            Cursor cursor = getDatabase( ).query( "camera", columns, "id = ?", new String[] { String.valueOf( id ) },
                null, null, null );
            cursor.moveToFirst( );
            // With no row, camera stays null and nothing is cached.
            if (!cursor.isAfterLast( )) {
                camera = readCamera( cursor );
            }
            cursor.close( );
        }
        return camera;
    }

    public RadarCamera getCameraByCameraId( int id )
    {
        RadarCamera camera = null;
        // Always queries the table; if several rows share this camera_id, only the first one the
        // cursor returns is used, and it refreshes the cached object for its id.
        Cursor cursor =
            getDatabase( ).query( "camera", columns, "camera_id = ?", new String[] { String.valueOf( id ) }, null,
                null, null );
        cursor.moveToFirst( );
        if (!cursor.isAfterLast( )) {
            camera = readCamera( cursor );
        }
        cursor.close( );
        return camera;
    }

    public List getCamerasNear( double latitude, double longitude, double delta )
    {
        List cameras = new ArrayList( );
        // Builds a square box of ±delta degrees around the point, with inclusive bounds; for
        // example, latitude 55.0 with delta 0.01 gives 54.99 to 55.01.
        String[] args =
            new String[] { String.valueOf( latitude - delta ), String.valueOf( latitude + delta ),
                          String.valueOf( longitude - delta ), String.valueOf( longitude + delta ) };
        Cursor cursor =
            getDatabase( ).query( "camera", columns, "(lat between ? and ?) and (lon between ? and ?)", args, null,
                null, null );

        cursor.moveToFirst( );
        while (!cursor.isAfterLast( )) {
            cameras.add( readCamera( cursor ) );
            cursor.moveToNext( );
        }
        cursor.close( );
        return cameras;
    }

    public List getCamerasInView( org.osmdroid.views.Projection view, int limit, String extraWhere )
    {
        List result = new ArrayList( );

        // The geo points of the top-left pixel and of the pixel at the screen rectangle's width
        // and height are the two corners of the visible area.
        Rect rect = view.getIntrinsicScreenRect( );
        IGeoPoint p1 = view.fromPixels( 0, 0 );
        IGeoPoint p2 = view.fromPixels( rect.width( ), rect.height( ) );
        // The code does not assume which corner holds the smaller value; the bounds below take
        // Math.min and Math.max, since the top screen edge has the larger latitude.
        double minLat = p1.getLatitude( );
        double maxLat = p2.getLatitude( );
        double minLon = p1.getLongitude( );
        double maxLon = p2.getLongitude( );
        // widen the visible area by 20% on each axis
        double latDelta = ( Math.max( maxLat, minLat ) - Math.min( maxLat, minLat ) ) * 0.2;
        double lonDelta = ( Math.max( maxLon, minLon ) - Math.min( maxLon, minLon ) ) * 0.2;
        String where = "";
        // extraWhere is appended as raw SQL after the four placeholders; args holds only four
        // values, so extraWhere cannot carry placeholders of its own.
        if (extraWhere != null && extraWhere.length( ) > 0) {
            where =
                "(lat between ? and ?) and (lon between ? and ?)" + " and " + extraWhere;
        } else {
            where =
                "(lat between ? and ?) and (lon between ? and ?)";
        }
        // For example, latitudes 55.70 and 55.80 give a delta of 0.02 and a box from 55.68 to
        // 55.82.
        String[] args =
            new String[] {
                           String.valueOf( Math.min( maxLat, minLat ) - latDelta ),
                           String.valueOf( Math.max( maxLat, minLat ) + latDelta ),
                           String.valueOf( Math.min( maxLon, minLon ) - lonDelta ),
                           String.valueOf( Math.max( maxLon, minLon ) + lonDelta ) };
        // Returns the highest mark first, and at most limit rows.
        Cursor cursor =
            getDatabase( ).query( "camera", columns, where, args, null, null, "mark desc", String.valueOf( limit ) );
        cursor.moveToFirst( );
        while (!cursor.isAfterLast( )) {
            result.add( readCamera( cursor ) );
            cursor.moveToNext( );

        }
        cursor.close( );
        return result;
    }

    public List getUnlinkedCameras( )
    {
        List result = new ArrayList( 10 );

        // Selects rows whose camera_id is SQL NULL; readCamera still returns these with a cameraId
        // of 0.
        Cursor cursor =
            getDatabase( ).query( "camera", columns, "camera_id is null", null, null, null, null, null );
        cursor.moveToFirst( );
        while (!cursor.isAfterLast( )) {
            result.add( readCamera( cursor ) );
            cursor.moveToNext( );
        }
        cursor.close( );
        return result;
    }

    protected void cacheCamera( RadarCamera camera )
    {
        // Replaces any entry that has the same id.
        cache.put( camera.getId( ), camera );
    }

    protected RadarCamera getCachedCamera( int id )
    {
        return (RadarCamera) cache.get( id );
    }

    private RadarCamera readCamera( Cursor cursor )
    {
        // For an id that is already cached, the cached object is refreshed from this row, so
        // whoever holds it sees the row's current values.
        RadarCamera camera = getCachedCamera( cursor.getInt( 0 ) );
        if (camera == null) {
            camera = new RadarCamera( );
        }
        // Column names and fields differ: name is title, comm is road, angle is heading, angletype
        // is shape, replies is count, props is tags, audiofile is note, zarea is path and
        // zzoomlevel is zoom level.
        camera.setId( cursor.getInt( 0 ) );
        camera.setType( cursor.getString( 1 ) );
        camera.setTitle( cursor.getString( 2 ) );
        camera.setRoad( cursor.getString( 3 ) );
        camera.setAuthor( cursor.getString( 4 ) );
        camera.setAuthorEmail( cursor.getString( 5 ) );
        camera.setLatitude( cursor.getDouble( 6 ) );
        camera.setLongitude( cursor.getDouble( 7 ) );
        camera.setSpeedLimit( cursor.getInt( 8 ) );
        camera.setHeading( cursor.getDouble( 9 ) );
        camera.setMark( cursor.getDouble( 10 ) );
        camera.setCount( cursor.getInt( 11 ) );
        camera.setCameraId( Integer.valueOf( cursor.getInt( 12 ) ) );
        // Dates go through RadarApi.parseDateTime, the counterpart of the formatDateTime used when
        // writing.
        camera.setCreated( RadarApi.parseDateTime( cursor.getString( 13 ) ) );
        camera.setPublishDate( RadarApi.parseDateTime( cursor.getString( 14 ) ) );
        camera.setShape( cursor.getInt( 15 ) );
        camera.setTags( cursor.getString( 16 ) );
        camera.setVoice( cursor.getString( 17 ) );
        camera.setNote( cursor.getString( 18 ) );
        camera.setPath( cursor.getString( 19 ) );
        // A NULL zzoomlevel also comes back as 0 rather than null.
        camera.setZoomLevel( Integer.valueOf( cursor.getInt( 20 ) ) );
        cacheCamera( camera );
        return camera;
    }
}
