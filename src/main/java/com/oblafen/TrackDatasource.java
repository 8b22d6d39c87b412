/*
 * Stores and reads GPS track points in the SQLite table track, one row per camera pass with
 * position, time, speed, angle, altitude, speed limit and an alert flag. insertTrack first asks
 * isCameraTracked, so a camera that already has a row from the last ten minutes gets no new one.
 * getTracks reads rows back through cursorToTrack, and deleteTracks removes them by id. Dates pass
 * through formatDate and parseDate with the shared pattern, and each access fetches the shared
 * database through getDatabase.
 */
package com.oblafen;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TrackDatasource
{
    /**
     * Used both to write zdate and to parse it back; rows already stored depend on this pattern.
     */
    public static String dateFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Overwritten on every getDatabase call.
     */
    private SQLiteDatabase database;
    private RadarDbHelper helper;

    /**
     * Order matters: cursorToTrack reads these columns by position in exactly this order.
     */
    private String[] columns =
            {"id", "lat", "lon", "zdate",
                    "zspeed", "zalert", "zangle", "zaltitude",
                    "zalertspd", "zcamera_id"};


    public TrackDatasource(RadarDbHelper helper)
    {
        this.helper = helper;

        // The constructor fetches the database at once.
        openDatabase();
    }

    private void openDatabase()
    {
        database = getDatabase();
    }


    /**
     * Fetches the shared database on every call and overwrites the cached field.
     */
    synchronized public SQLiteDatabase getDatabase()
    {
        database = RadarDbHelper.getDatabase();
        return database;
    }

    public void close()
    {
        // Closes the helper, not the cached database field.
        helper.close();

    }

    public boolean isCameraTracked(RadarCamera camera)
    {
        // A camera without a camera id is never counted as tracked.
        if (camera == null || camera.getCameraId() == null)
            return false;

        Cursor cursor = null;
        try
        {
            // 600000 ms is ten minutes; only rows newer than that count.
            Date oldDate = new Date(System.currentTimeMillis() - 600000);

            String oldDateStr = formatDate(oldDate);
            // zdate is compared as text with Datetime(); both use yyyy-MM-dd HH:mm:ss, most
            // significant field first, so text order matches time order.
            String filter = "zcamera_id = " + camera.getCameraId() + " and " +
                    "zdate > " + "Datetime('" + oldDateStr + "')";
            // All columns are fetched but only the row count is used.
            cursor = getDatabase().query("track", columns,
                    filter, null, null, null, null);

            boolean res = cursor.getCount() > 0;
            return res;

        } catch (Exception ex)
        {
            // A failed query reports the camera as untracked.
            ex.printStackTrace();

        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }
    /**
     * For example, a camera passed again five minutes after its first row returns 0, while a pass
     * eleven minutes later adds a row.
     */
    public long insertTrack(double lat, double lon, int speed, int angle, double altitude, RadarCamera camera)
    {
        long insertId = 0;

        // Returns 0 without inserting when a recent row for the camera exists.
        if (isCameraTracked(camera))
        {
            Log.d("TrackDatasource", "camera already tracked. camera_id: " + camera.getId());
            return 0;
        }
        // The alert is set only when speed is strictly over the limit, e.g. 60 at limit 60 gives
        // no alert.
        boolean alert = speed > camera.getSpeedLimit();

        ContentValues values = new ContentValues();
        values.put("lat", lat);
        values.put("lon", lon);
        String date = formatDate(new Date(System.currentTimeMillis()));
        values.put("zdate", date);
        values.put("zspeed", speed);
        // Stored as text "1" or "0"; cursorToTrack reads it back with getInt.
        values.put("zalert", alert ? "1" : "0");
        values.put("zangle", angle);
        values.put("zaltitude", altitude);
        // The limit in force at the time of the pass is kept with the row.
        values.put("zalertspd", camera.getSpeedLimit());
        values.put("zcamera_id", camera.getCameraId());


        // insert returns -1 on failure, and that value is passed on to the caller.
        insertId = getDatabase().insert("track", null, values);
        Log.d("TrackDatasource", "TrackDatasource created with id: " + insertId + ",lat=" + lat + ",lon=" + lon +
                ",speed=" + speed + ",cam=" + (camera == null ? 0 : camera.getCameraId()));
        return insertId;
    }

    public void deleteTracks(List tracks)
    {
        // The raw list is read as TrackPoint; any other element throws ClassCastException.
        for (Iterator<TrackPoint> i = tracks.iterator(); i.hasNext(); )
        {
            TrackPoint tp = i.next();
            long id = tp.getId();
            Log.d("TrackDatasource", "TrackDatasource deleted with id: " + id);
            // One delete per point, matched by its id.
            getDatabase().delete("track", "id"
                    + " = " + id, null);
        }
    }

    /**
     * Returns at most maxCount rows in the order SQLite returns them, since the query has no
     * filter or sort.
     */
    public List getTracks(int maxCount)
    {
        List tracks;
        try
        {
            tracks = new ArrayList<TrackPoint>(10);

            Cursor cursor = getDatabase().query("track",
                    columns, "", null, null, null, null, null);

            // On an empty table the cursor is already after the last row, so the loop adds nothing
            // and the list is empty.
            cursor.moveToFirst();
            int cur = 0;
            while (!cursor.isAfterLast())
            {
                TrackPoint t = cursorToTrack(cursor);
                tracks.add(t);
                cursor.moveToNext();
                cur++;
                // The count is checked after a row is added, so a maxCount of 0 or less still
                // returns the first row of a table that is not empty.
                if (cur >= maxCount)
                    break;
            }

            cursor.close();
        } catch (Exception ex)
        {
            ex.printStackTrace();
            // Any failure returns null rather than an empty list, so callers must check for it.
            tracks = null;
        }
        return tracks;
    }

    /**
     * Reads back the zdate text written by formatDate.
     */
    public static Date parseDate(String dateStr)
    {
        Date d;
        // A new formatter per call, since SimpleDateFormat must not be shared across threads.
        DateFormat sdf = new SimpleDateFormat(dateFormat);
        try
        {
            d = sdf.parse(dateStr);
            return d;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Text that cannot be parsed, or null, yields null.
        return null;
    }

    /**
     * Gives the text form stored in zdate and used in isCameraTracked's filter.
     */
    public static String formatDate(Date date)
    {
        DateFormat sdf = new SimpleDateFormat(dateFormat);
        try
        {
            String d = sdf.format(date);
            return d;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // A null date makes format throw; the exception is caught and null is returned.
        return null;
    }


    /**
     * Reads fields by position, so it must stay in step with the columns array.
     */
    private TrackPoint cursorToTrack(Cursor cursor)
    {
        int idx = 0;
        // idx advances once per column, so position 0 is id and position 9 is zcamera_id.
        int id = cursor.getInt(idx++);

        TrackPoint track = new TrackPoint();
        track.setId(id);
        track.setLat(cursor.getDouble(idx++));
        track.setLon(cursor.getDouble(idx++));
        String s = cursor.getString(idx++);
        // A zdate that cannot be parsed leaves the point's date null.
        track.setDate(parseDate(s));
        track.setSpeed(cursor.getInt(idx++));
        // Only exactly 1 counts as an alert.
        track.setAlert(cursor.getInt(idx++) == 1);
        track.setAngle(cursor.getInt(idx++));
        track.setAltitude(cursor.getDouble(idx++));
        track.setAlertSpeed(cursor.getInt(idx++));
        // Read with getInt, so a null zcamera_id comes back as 0.
        track.setCameraId(cursor.getInt(idx++));

        return track;
    }

}
