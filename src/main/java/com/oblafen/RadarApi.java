/*
 * Provides static helpers for a speed-camera client: great-circle math, date formatting and
 * parsing, decimal truncation, gzip and hex encoding, and HTTP calls to a server whose name is
 * kept in the mutable static host. Each request URL is built from host at call time, so a call to
 * updateHostname changes the target of every later request. The publish methods read unsent
 * records from a DAO, send each through the matching post method, parse the JSON reply and then
 * mark the local record as sent. Most network methods catch every exception and return null, so
 * callers treat null or empty text as "try again later".
 */
package com.oblafen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class RadarApi {
    /**
     * Read by every request method each time it builds a URL. updateHostname may replace it at
     * runtime with a name supplied by the server.
     */
    public static String host = "www.speedcam-host.example";
    /**
     * Set only after the server returns a non-empty hostname. It is never reset, so later
     * updateHostname calls return at once. A failed lookup leaves it false, so the next call tries
     * again.
     */
    private static boolean hostnameUpdated = false;

    /**
     * Counts lines by treating each of "\r\n", "\r" and "\n" as one break, and returns breaks plus
     * one. Null or empty text gives 0. For example "a\r\nb\nc" gives 3, and "a\n" gives 2 because
     * a trailing break opens an empty last line.
     */
    public static int countLines(String text) {
        if (text == null || text.length() == 0)
            return 0;
        int len = text.length();
        int lines = 1;
        for (int index = 0; index < len; index++) {
            char c = text.charAt(index);
            if (c == '\r') {
                lines += 1;
                // Skips the '\n' of a CRLF pair so the pair counts as one break and not two.
                if (index + 1 < len && text.charAt(index + 1) == '\n') {
                    index++;
                }
            } else if (c == '\n') {
                lines += 1;
            }
        }
        return lines;
    }

    /**
     * Clamps the attempt count to 1..5 and calls httpGet until it returns non-null. A request for
     * 0 tries makes one attempt, and 9 makes five. There is no pause between attempts, and the
     * result is null only if every attempt failed.
     */
    public static String getWithRetry(String url, int retries) {
        int retriesCount = retries;
        if (retriesCount < 1) {
            retriesCount = 1;
        } else if (retriesCount > 5) {
            retriesCount = 5;
        }
        String result;
        do {
            result = RadarApi.httpGet(url);
            retriesCount--;
        } while(result == null && retriesCount > 0);
        return result;
    }

    /**
     * Runs a GET with 5-second connect and read timeouts. It returns the body re-joined line by
     * line, so every line ends with "\n", carriage returns are dropped, and any non-empty body
     * gains a trailing newline. The status code is not examined, so the body of any response is
     * returned. Any exception yields null.
     */
    public static String httpGet(String url) {
        String res = null;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("Content-type", "application/json");
        InputStream inputStream = null;
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // The 8 passed here is the reader's buffer size in characters.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            res = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ignored) {
            }
        }
        return res;
    }

    // format date to string
    public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
    /**
     * These formatters are shared by all format and parse calls in this class, so every caller
     * gets the same pattern and default time zone.
     */
    static DateFormat dateTimeFormat = new SimpleDateFormat(dateTimePattern);
    public static String datePattern = "dd.MM.yyyy";
    static DateFormat dateFormat = new SimpleDateFormat(datePattern);
    public static String dateTimeMinutePattern = "dd.MM.yyyy HH:mm";
    static DateFormat dateTimeMinuteFormat = new SimpleDateFormat(dateTimeMinutePattern);
    // round to decimals
    static long[] powersOf10 = new long[30];
    static {
        for (int i = 0; i < powersOf10.length; i++) {
            powersOf10[i] = (long) Math.pow(10.0, i);
        }
    }

    /**
     * Degree and radian conversions used by destinationPoint.
     */
    static double fullCircle = 360;
    static double halfCircle = fullCircle / 2.0;
    static double degreesToRadians = Math.PI / halfCircle;
    static double radiansToDegrees = 1 / degreesToRadians;
    /**
     * Because the radius is in kilometres, destinationPoint expects its distance in kilometres.
     * haversineDistance uses its own radius and returns metres.
     */
    static double earthRadiusKm = 6371;

    final static String speedLimits[] = { "10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120" };

    /**
     * Parallel to cameraTypeNames: the code at index i names the type at index i. Reordering
     * either array breaks cameraTypeName and loadCameraTypeNames.
     */
    public static String cameraTypeCodes[] = { "N", "Z", "S", "C", "M", "G", "L", "V", "W" };
    public static String cameraTypeNames[] = { "Неизвестно", "Засада ГИБДД", "Стационарный радар", "Камера наблюдения", "Временный пост ГИБДД", "Стационарный пост", "Контроль полосы", "Табло скорости", "Муляж" };

    /**
     * Twenty-one entries: index i holds the word for the speed i*10, from 0 through 200.
     */
    public static String speedWords[] = { "ноль", "десять", "двадцать", "тридцать", "сорок", "пятьдесят",
            "шестьдесят", "семьдесят", "восемьдесят", "девяносто", "сто", "сто десять", "сто двадцать",
            "сто тридцать", "сто сорок", "сто пятьдесят", "сто шестьдесят", "сто семьдесят",
            "сто восемьдесят", "сто девяносто", "двести" };

    /**
     * Returns the smaller of the two directed differences, each wrapped into 0..360 by adding 360
     * when negative. For bearings 350 and 10 the candidates are 340 and 20, so the result is 20.
     * With both inputs in 0..360 the result lies in 0..180.
     */
    public static double angleDifference(double firstBearing, double secondBearing) {
        return Math.min(firstBearing - secondBearing < 0 ?
                        firstBearing - secondBearing + 360 : firstBearing - secondBearing,
                secondBearing - firstBearing <0 ?
                        secondBearing - firstBearing + 360 : secondBearing - firstBearing);
    }

    /**
     * Returns metres, computed by haversineDistance.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        return haversineDistance(lat1, lng1, lat2, lng2);
    }

    /**
     * Great-circle distance in metres. It uses a radius of 3958.75 miles times 1609 m per mile,
     * about 6,369,629 m. For example, 1° of latitude at the same longitude gives c ≈ 0.017453 rad,
     * or about 111,170 m.
     */
    public static double haversineDistance(double lat1, double lon1, double lat2,
                                           double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double sinLat = Math.sin(dLat / 2);
        double sinLon = Math.sin(dLon / 2);

        // Haversine term: sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLon/2).
        double a = sinLat * sinLat + sinLon * (Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon);
        // The atan2 form equals 2·asin(√a) and keeps precision near both 0 and antipodal points.
        double c = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 2;
        double meters = 3958.75 * c * 1609; // Earth radius in miles, 1609 meters per mile
        return meters;
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees clockwise from north. For
     * two points on the equator with the second further east, y > 0 and x = 0, so atan2 gives 90.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double dLon = Math.toRadians(lon2 - lon1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        // atan2 returns -180..180. Adding 360 and taking the remainder maps the result into
        // 0..360, so -90 becomes 270.
        brng = (brng + 360) % 360;

        return brng;
    }

    /**
     * Five decimals of a degree is about 1.1 m of latitude. The value is cut toward zero, not
     * rounded.
     */
    public static double roundCoordinate(double d) {
        return truncateDecimals(d, 5);
    }

    /**
     * Truncate floating point number after specified decimal place.
     */
    public static final double truncateTo(double f, int decimal) {
        return truncateDecimals(f, decimal);
    }

    /**
     * Truncates toward zero by scaling, casting to long and scaling back. For example (1.23456789,
     * 5) gives 123456.789, then 123456, then 1.23456, and (-1.239, 2) gives -1.23. A decimal count
     * outside 0..29 returns f unchanged.
     */
    public static double truncateDecimals(double f, int decimal) {
        if (decimal < 0 || decimal >= powersOf10.length) {
            // Error! Do nothing!
        }
        else {
            long factor = powersOf10[decimal];
            f = (double)(long)(f * factor) / (double)factor;
        }
        return f;
    }

    /**
     * Null gives "" so the result can go straight into text fields.
     */
    public static final String formatDateTime(Date mdate) {
        return ((mdate == null) ? "" : dateTimeFormat.format(mdate));
    }

    /**
     * Any parse failure returns null. DateFormat.parse reads from the start of the text and may
     * ignore trailing characters.
     */
    public static final Date parseDateTime(String amdate) {
        try {
            return dateTimeFormat.parse(amdate);
        } catch (Exception e) {
            return null;
        }
    }

    public static final String formatDate(Date mdate) {
        return ((mdate == null) ? "" : dateFormat.format(mdate));
    }

    public static final String formatDateMinutes(Date mdate) {
        return ((mdate == null) ? "" : dateTimeMinuteFormat.format(mdate));
    }

    /**
     * Tries the date-and-minute pattern first. dateFormat alone would accept "01.02.2020 10:30"
     * and silently drop the time. Text with no time part fails the first pattern and falls through
     * to the date-only one. Null comes back when neither pattern matches.
     */
    public static final Date parseDate(String amdate) {
        try {
            return dateTimeMinuteFormat.parse(amdate);
        } catch (Exception e) {
            try {
                return dateFormat.parse(amdate);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Parses value.toString(), so an Integer 4 gives 4.0 and "3.5" gives 3.5. Null input or
     * unparsable text returns null instead of throwing.
     */
    public static Float toFloat(Object value) {
        Float res = null;
        if (value != null) {
            try {
                res = Float.valueOf(value.toString());
            } catch (Exception ex) {}
        }
        return res;
    }

    /**
     * Truncates both coordinates to 4 decimals, about 11 m of latitude. Points within the same
     * cell therefore compare equal.
     */
    public static GeoPoint roundPoint(GeoPoint aPoint) {
        return new GeoPoint(truncateTo(aPoint.getLatitude(),4), truncateTo(aPoint.getLongitude(), 4));
    }

    /**
     * Uppercase digits used by toHex, indexed by nibble value 0..15.
     */
    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Moves along a great circle from thePoint by theDistance kilometres on theAzimuth degrees
     * clockwise from north. It returns the end point in degrees.
     */
    public static GeoPoint destinationPoint(GeoPoint thePoint, double theDistance, double theAzimuth) {
        double lat = thePoint.getLatitude() * degreesToRadians;
        double lon = thePoint.getLongitude() * degreesToRadians;
        double tc = theAzimuth * degreesToRadians;
        // Angular distance in radians: for example 6371 km gives 1 rad.
        double d = theDistance / earthRadiusKm;
        double lat2 = Math.asin(Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(tc));
        double dlon = Math.atan2(Math.sin(tc) * Math.sin(d) * Math.cos(lat), Math.cos(d) - Math.sin(lat) * Math.sin(lat2));
        // normalize longitude to -PI..PI
        double lon2 = ((lon + dlon + 3 * Math.PI) % (Math.PI * 2)) - Math.PI;
        return new GeoPoint(lat2 * radiansToDegrees, lon2 * radiansToDegrees);
    }

    /**
     * Fetch the last modified date from a URL
     * Returns 0 if no date obtained or no network connection
     * @param urlString    http address of file being fetched
     * @return time in milliseconds since January 1, 1970 UTC (or 0)
     */
    public static long fetchLastModified(String urlString) {
        long date = 0;
        // This switch is static, so it turns off redirect following for every HttpURLConnection
        // created later in the process, including those in postMultipart.
        HttpURLConnection.setFollowRedirects(false);

        try {
            HttpURLConnection openConnection = (HttpURLConnection) new URL(urlString).openConnection();
            // getLastModified returns 0 when the response has no Last-Modified header, which
            // matches the 0 used for network failure.
            date = openConnection.getLastModified();

        } catch (java.io.IOException e) {
            date = 0;
        }

        return date;
    }

    /**
     * Overwrites the shared cameraTypeNames with localized strings. Index order must match
     * cameraTypeCodes. Call this before cameraTypeName to get localized text instead of the
     * built-in defaults.
     */
    public static void loadCameraTypeNames(Context context) {
        cameraTypeNames[0] = context.getString(R.string.camera_type_N);
        cameraTypeNames[1] = context.getString(R.string.camera_type_Z);
        cameraTypeNames[2] = context.getString(R.string.camera_type_S);
        cameraTypeNames[3] = context.getString(R.string.camera_type_C);
        cameraTypeNames[4] = context.getString(R.string.camera_type_M);
        cameraTypeNames[5] = context.getString(R.string.camera_type_G);
        cameraTypeNames[6] = context.getString(R.string.camera_type_L);
        cameraTypeNames[7] = context.getString(R.string.camera_type_V);
        cameraTypeNames[8] = context.getString(R.string.camera_type_W);
    }

    /**
     * Case-sensitive linear search. A null or unknown code returns null, so callers must handle
     * that.
     */
    public static String cameraTypeName(String code) {
        String res = null;
        if (code != null) {
            for (int i = 0; i < cameraTypeCodes.length; i++) {
                if (code.equals(cameraTypeCodes[i])) {
                    res = cameraTypeNames[i];
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Compresses the UTF-8 bytes of str. Null or empty input returns null, not an empty array.
     */
    public static byte[] gzip(String str) throws IOException {
        byte[] ba = null;
        if ((str == null) || (str.length() == 0)) {
            // nothing to compress
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzis = new GZIPOutputStream(baos);
            gzis.write(str.getBytes("UTF-8"));
            // close() flushes the deflater and writes the gzip trailer. Reading baos before this
            // would give a truncated stream.
            gzis.close();
            ba = baos.toByteArray();
        }
        return ba;
    }

    /**
     * Decompresses and decodes UTF-8, re-joining lines with "\n". Line endings are therefore
     * normalized and a trailing newline is added: "a\r\nb" comes back as "a\nb\n". Null or empty
     * input gives "", and data that is not gzip throws IOException.
     */
    public static String gunzip(byte[] b) throws IOException {
        if (b==null || b.length == 0)
            return "";

        GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(b));
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        // The initial capacity is a guess that the text is about three times the compressed size,
        // to reduce regrowth.
        StringBuilder sb = new StringBuilder(b.length * 3);
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line); sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Writes two uppercase hex characters per byte. The byte -1 becomes v = 255 and then "FF".
     * Masking with 0xFF prevents a negative array index for bytes above 0x7F.
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Expects an even-length string, since each byte reads the characters at i and i + 1. For
     * example, "0aFF" gives {0x0A, (byte) 0xFF}, and both letter cases are accepted.
     */
    public static byte[] fromHex(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Multipart delimiters: every part starts with "--" plus the boundary and CRLF. The final
     * delimiter adds "--" after the boundary.
     */
    static String lineBreak = "\r\n";
    static String boundaryPrefix = "--";
    static String boundary = "AaB03x87yxdkjnxvi7";
    
    /**
     * Sends one multipart POST: the file part first, then one text part per params entry, then the
     * closing delimiter. It returns the response body with lines joined by "\n". IOExceptions
     * reach the caller, and params values must be Strings or null.
     */
    public static String postMultipart(URL url, File file, String uploadFileName,	HashMap params) throws IOException {
        DataOutputStream dos = null;
        DataInputStream inStream = null;
        FileInputStream fin = null;
        HttpURLConnection con;
        try {
            fin = new FileInputStream(file);
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + boundary);
            dos = new DataOutputStream(con.getOutputStream());

            dos.writeBytes(boundaryPrefix + boundary + lineBreak);
            // The filename attribute is file.toString(), which is the path as given to the File.
            // The part name comes from uploadFileName.
            dos.writeBytes("Content-Disposition: form-data; name=\""+ uploadFileName + "\"; filename=\"" + file.toString() + "\"" + lineBreak);
            dos.writeBytes("Content-Type: text/xml" + lineBreak);

            dos.writeBytes(lineBreak);

            // Reads in chunks of up to 20 KB, and smaller for small files.
            int bufferSize = Math.min((int) file.length(), 20480);
            // a zero-length buffer would never reach the end of the file
            byte[] buffer = new byte[Math.max(bufferSize, 1)];
            int len;
            while ((len = fin.read(buffer)) != -1) {
                dos.write(buffer, 0, len);
            }
            Iterator<String> i = params.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                // A null value is sent as an empty field, not skipped.
                String value = (String)params.get(key);
                if (value == null)
                    value = "";
                // The CRLF before each boundary ends the previous part's content, whether that was
                // file bytes or an earlier value.
                dos.writeBytes(lineBreak);
                dos.writeBytes(boundaryPrefix + boundary + lineBreak);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineBreak);
                dos.writeBytes(lineBreak);
                dos.writeBytes(value);
            }

            dos.writeBytes(lineBreak);
            // The closing delimiter, with the trailing "--", tells the server that no parts
            // follow.
            dos.writeBytes(boundaryPrefix + boundary + boundaryPrefix + lineBreak);

            dos.flush();
        } finally {
            // The request body is complete once dos is closed. The response is read afterwards
            // through the same connection.
            if (fin != null)
                fin.close();
            if (dos != null)
                dos.close();
        }
        try {
            // For error status codes getInputStream throws IOException, which propagates.
            // uploadAudio turns that into the exception message.
            inStream = new DataInputStream(con.getInputStream());
            StringBuilder res = new StringBuilder();
            String str;
            while ((str = inStream.readLine()) != null) {
                res.append(str).append('\n');
            }
            return res.toString();
         } finally {
            if (inStream != null)
                inStream.close();
        }
    }

    public static JSONObject postRequest(String request, ArrayList parameters) {
        String res = null;
        InputStream inputStream = null;
        try {
            String url = "http://" + host + request;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            res = sb.toString();
            // res is never null at this point, so in practice only an empty body leads to the null
            // branch.
            if (res != null && res.length() != 0) {
                JSONObject rootObject = new JSONObject(res);
                return rootObject;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {if (inputStream != null) inputStream.close();} catch (Exception ignored) {}
        }
    }

    /**
     * Posts a comment for msg.getCameraId() and returns the raw reply text, or null on any
     * exception. The "sec" field is the camera id encrypted by DesEncrypter.
     */
    public static String postComment(Comment msg, String user_id, String device_uid) {
        String res = null;
        InputStream inputStream = null;
        try {
            String url = "http://" + host + "/radar/json?m=POSTCOMMENT";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            ArrayList parameters = new ArrayList();
            parameters.add(new BasicNameValuePair("camid", String.valueOf(msg.getCameraId())));
            parameters.add(new BasicNameValuePair("sec", DesEncrypter.encrypt(String.valueOf(msg.getCameraId()), "SECRET_KEY_PLACEHOLDER")));
            parameters.add(new BasicNameValuePair("mark", String.valueOf(msg.getMark())));
            parameters.add(new BasicNameValuePair("zsubject", msg.getSubject()));
            parameters.add(new BasicNameValuePair("ztext", msg.getText()));
            parameters.add(new BasicNameValuePair("zauthor", msg.getAuthor()));
            parameters.add(new BasicNameValuePair("zauthoremail", msg.getAuthorEmail()));
            parameters.add(new BasicNameValuePair("ztext", msg.getText()));

            parameters.add(new BasicNameValuePair("user_uid", user_id));
            parameters.add(new BasicNameValuePair("device_uid", device_uid));

            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            res = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {if (inputStream != null) inputStream.close();} catch (Exception ignored) {}
        }
        return res;
    }

    /**
     * Posts a new camera and returns the raw reply, which publishCameras parses for "error" or
     * "camera_id". The road is sent in the "text" field.
     */
    public static String postCamera(RadarCamera camera, String user_id, String device_uid) {
        String res = null;
        InputStream inputStream = null;
        try {
            String url = "http://" + host + "/radar/json?m=POSTCAMERA";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            ArrayList parameters = new ArrayList();
            parameters.add(new BasicNameValuePair("author", camera.getAuthor()));
            parameters.add(new BasicNameValuePair("author_email", camera.getAuthorEmail()));
            parameters.add(new BasicNameValuePair("title", camera.getTitle()));
            parameters.add(new BasicNameValuePair("type", camera.getType()));
            parameters.add(new BasicNameValuePair("text", camera.getRoad()));
            parameters.add(new BasicNameValuePair("speed", String.valueOf(camera.getSpeedLimit()))); // speed_limit
            parameters.add(new BasicNameValuePair("lat", String.valueOf(camera.getLatitude()))); // lat
            parameters.add(new BasicNameValuePair("lon", String.valueOf(camera.getLongitude()))); // lon
            parameters.add(new BasicNameValuePair("user_uid", user_id));
            parameters.add(new BasicNameValuePair("device_uid", device_uid));

            // Built with the same String.valueOf forms as the lat and lon fields, so the encrypted
            // "sec" and the plain coordinates describe identical text.
            String rawdata = String.valueOf(camera.getLatitude()) + "," + String.valueOf(camera.getLongitude());
            String sec = DesEncrypter.encrypt(rawdata, "SECRET_KEY_PLACEHOLDER");
            parameters.add(new BasicNameValuePair("sec", sec));

            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            res = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {if (inputStream != null) inputStream.close();} catch (Exception ignored) {}
        }
        return res;
    }

    /**
     * Returns a new bitmap rotated by angle degrees around the origin. For angles that are not
     * multiples of 90, the result's bounding box is larger than the source. The true flag turns on
     * filtering while transforming.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Gzips the track text and hex-encodes it, so the field is twice the compressed size. An empty
     * user id is replaced by "unknown" before both "sec" and "user_uid" are built. gpxData must be
     * non-empty: gzip returns null for empty text, toHex then throws, and the catch turns that
     * into a null result.
     */
    public static JSONObject postTrack(String gpxData, String user_id, String username, String device_uid) {
        String res = null;
        InputStream inputStream = null;
        try {
            String url = "http://" + host + "/radar/json?m=POSTTRACK";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            ArrayList parameters = new ArrayList();
            if (user_id == null || user_id.length() == 0)
                user_id = "unknown";
            String compressed = toHex(gzip(gpxData));

            parameters.add(new BasicNameValuePair("sec", DesEncrypter.encrypt(user_id, "SECRET_KEY_PLACEHOLDER")));
            parameters.add(new BasicNameValuePair("user_uid", user_id));
            parameters.add(new BasicNameValuePair("author", username));
            parameters.add(new BasicNameValuePair("rawdata", compressed));
            parameters.add(new BasicNameValuePair("device_uid", device_uid));

            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            res = sb.toString();
            if (res != null && res.length() != 0) {
                JSONObject rootObject = new JSONObject(res);
                return rootObject;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {if (inputStream != null) inputStream.close();} catch (Exception ignored) {}
        }
    }

    /**
     * Sends the login with the password encrypted by DesEncrypter, plus a "sec" field made from
     * the login. It returns the parsed reply, or null on failure or an empty body.
     */
    public static JSONObject login(String login, String password, String device_uid) {
        String res = null;
        InputStream inputStream = null;
        try {
            String url = "http://" + host + "/radar/json?m=LOGIN";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            ArrayList parameters = new ArrayList();
            parameters.add(new BasicNameValuePair("sec", DesEncrypter.encrypt(login, "SECRET_KEY_PLACEHOLDER")));
            parameters.add(new BasicNameValuePair("email", login));
            parameters.add(new BasicNameValuePair("password", DesEncrypter.encrypt(password, "SECRET_KEY_PLACEHOLDER")));
            parameters.add(new BasicNameValuePair("device_uid", device_uid));

            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            res = sb.toString();
            if (res != null && res.length() != 0) {
                JSONObject rootObject = new JSONObject(res);
                return rootObject;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {if (inputStream != null) inputStream.close();} catch (Exception ignored) {}
        }
    }

    /**
     * Same request scheme as login, with name and phone added. The reply is parsed the same way.
     */
    public static JSONObject register(String login, String password, String name, String phone, String device_uid) {
        String res = null;
        InputStream inputStream = null;
        try {
            String url = "http://" + host + "/radar/json?m=REGISTER";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            ArrayList parameters = new ArrayList();
            parameters.add(new BasicNameValuePair("sec", DesEncrypter.encrypt(login, "SECRET_KEY_PLACEHOLDER")));
            parameters.add(new BasicNameValuePair("email", login));
            parameters.add(new BasicNameValuePair("password", DesEncrypter.encrypt(password, "SECRET_KEY_PLACEHOLDER")));
            parameters.add(new BasicNameValuePair("name", name));
            parameters.add(new BasicNameValuePair("phone", phone));
            parameters.add(new BasicNameValuePair("device_uid", device_uid));

            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            res = sb.toString();
            if (res != null && res.length() != 0) {
                JSONObject rootObject = new JSONObject(res);
                return rootObject;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {if (inputStream != null) inputStream.close();} catch (Exception ignored) {}
        }
    }

    /**
     * Asks the server for a hostname through postRequest, which still uses the current host. A
     * non-empty answer replaces host for all later requests. A missing or empty hostname, or a
     * failed request, keeps the current host and allows a retry on the next call.
     */
    public static void updateHostname(String user_id, String device_uid) {
        if (hostnameUpdated)
            return;
        // получим hostname
        ArrayList parameters = new ArrayList();
        parameters.add(new BasicNameValuePair("user_uid", user_id));
        parameters.add(new BasicNameValuePair("device_uid", device_uid));

        JSONObject rootObject = postRequest("/radar/json?m=GETHOSTMOBILE",
                parameters
        );
        if (rootObject != null) {
            try {
                // The has() check comes first so that getString does not throw for a reply without
                // the key.
                if (rootObject.has("hostname") && rootObject.getString("hostname") != null && rootObject.getString("hostname").length() > 0) {
                    Log.d("getHostname", "New hostname from server:" + rootObject.getString("hostname") + " was:" + RadarApi.host);
                    RadarApi.host = rootObject.getString("hostname");
                    hostnameUpdated = true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the toast to the activity's UI thread, so background code such as publishCameras can
     * call it.
     */
    public static void showToast(Activity activity, String message, int duration) {
        activity.runOnUiThread(new ToastRunnable(activity, message, duration));
    }

    /**
     * Uploads the audio file at filePath as a multipart part named camera_id + ".mp4", with
     * camera_id, user_id, m and local_id as text fields. It returns the server's reply, or the
     * exception's message on failure, which may itself be null.
     */
    public static String uploadAudio(long camera_id, String filePath, String user_id, int mobile_id) {
        String result = null;
        try {
            URL url = new URL("http://" + RadarApi.host + "/radar/json?m=UPLOADAUDIO");
            File uploadfile = new File(filePath);
            HashMap params = new HashMap(3);
            params.put("camera_id", String.valueOf(camera_id));
            params.put("user_id", user_id);
            params.put("m", "UPLOADAUDIO");
            params.put("local_id", String.valueOf(mobile_id));

            result = postMultipart(url, uploadfile, camera_id + ".mp4", params);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception text becomes the result, so a non-null return does not mean success.
            // publishCameras checks for an "Ok" prefix instead.
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Posts an error report and returns the raw reply, or null on failure. "sec" is built from the
     * same "lat,lon" text as the separate coordinate fields. user_uid is sent only when it is
     * non-null.
     */
    public static String postError(PostError error, String user_id, String device_uid) {
        String res = null;
        InputStream inputStream = null;
        try {
            String url = "http://" + host + "/radar/json?m=POSTERROR";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            ArrayList parameters = new ArrayList();

            String coords = String.valueOf(error.getLat()) + "," + String.valueOf(error.getLon());
            parameters.add(new BasicNameValuePair("sec", DesEncrypter.encrypt(coords, "SECRET_KEY_PLACEHOLDER")));

            parameters.add(new BasicNameValuePair("lat", String.valueOf(error.getLat()))); // lat
            parameters.add(new BasicNameValuePair("lon", String.valueOf(error.getLon()))); // lon
            parameters.add(new BasicNameValuePair("type", String.valueOf(error.getType()))); // type
            parameters.add(new BasicNameValuePair("value", String.valueOf(error.getValue()))); // value
            parameters.add(new BasicNameValuePair("msg", String.valueOf(error.getMsg()))); // msg
            parameters.add(new BasicNameValuePair("user", String.valueOf(error.getUser()))); // user
            parameters.add(new BasicNameValuePair("device_uid", device_uid));
            if (user_id != null)
                parameters.add(new BasicNameValuePair("user_uid", user_id));

            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            res = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {if (inputStream != null) inputStream.close();} catch (Exception ignored) {}
        }
        return res;

    }

    /**
     * Asks whether user_uid is verified. It returns the parsed reply, or null on failure or an
     * empty body.
     */
    public static JSONObject checkVerified(String user_uid, String device_uid) {
        String res = null;
        InputStream inputStream = null;
        try {
            String url = "http://" + host + "/radar/json?m=CHECKVERIFIED";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            ArrayList parameters = new ArrayList();
            parameters.add(new BasicNameValuePair("sec", DesEncrypter.encrypt(user_uid, "SECRET_KEY_PLACEHOLDER")));
            parameters.add(new BasicNameValuePair("user_uid", user_uid));
            parameters.add(new BasicNameValuePair("device_uid", device_uid));

            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            res = sb.toString();
            if (res != null && res.length() != 0) {
                JSONObject rootObject = new JSONObject(res);
                return rootObject;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {if (inputStream != null) inputStream.close();} catch (Exception ignored) {}
        }
    }

    // загружает список стран с сайта; возвращает текст ошибки или null
    public static String loadCountries(Context context, CountryDatasource countries) {
        // The network check runs first, so no request is made when there is no connection. That
        // failure is reported with the "countries:" prefix.
        String error = MainActivity.checkNetworkError(context.getApplicationContext());
        String res;
        if (error != null) {
            res = "countries:" + error;
        } else {
            // Up to three attempts. Null means every attempt threw, and it is reported as no
            // connection to the site.
            String data = getWithRetry("http://" + host + "/radar/json?m=SHOWCOUNTRIES", 3);
            if (data == null) {
                res = "countries:" + context.getString(R.string.no_connection_to_site);
            } else {
                try {
                    res = "";
                    JSONObject rootObject = new JSONObject(data);
                    String res2 = null;
                    // A non-empty "error" from the server is returned as-is, without the
                    // "countries:" prefix.
                    if (rootObject.has("error"))
                        res2 = rootObject.getString("error");
                    if (res2 != null && res2.length() > 0)
                        return res2;
                    if (!rootObject.has("countries")) {
                        if (res == null || res.length() == 0)
                            res = res + context.getString(R.string.no_countries_on_site);
                        return res;
                    }
                    JSONArray countriesArray = rootObject.getJSONArray("countries");
                    if (countriesArray == null || countriesArray.length() == 0) {
                        if (res == null || res.length() == 0) {
                            res = res + context.getString(R.string.no_countries_on_site);
                        }
                        return res;
                    }
                    for (int i = 0; i < countriesArray.length(); i++) {
                        try {
                            JSONObject country = countriesArray.getJSONObject(i);
                            // Inserts only codes not already stored, so repeated loads do not
                            // duplicate countries. A bad entry is logged and skipped without
                            // stopping the loop.
                            if (countries.findByCode(country.getString("code")) == null)
                                countries.insert(country.getString("code"), country.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed top-level reply gives the localized "no countries" message.
                    return context.getString(R.string.no_countries_on_site);
                }
                // Null tells the caller that loading succeeded.
                res = null;
            }
        }
        return res;
    }

    /**
     * Sends every camera from getUnlinkedCameras and returns how many the server accepted with a
     * camera_id. A camera that gets an empty reply, a server error or an exception stays unsent
     * and is retried on a later run. An exception is also reported to FirebaseCrash, and the loop
     * continues with the next camera.
     */
    public static int publishCameras(Activity activity, Context context, CameraDao dataSource) {
        int res = 0;
        // 1. найдем все неотправленные камеры
        List<RadarCamera> cameras = dataSource.getUnlinkedCameras();
        if (cameras == null || cameras.size() == 0)
            return 0;
        // проверим доступен ли сервер
        String result = MainActivity.checkNetworkError(context);
        // The network check happens only after confirming there is something to send, and returns
        // 0 when offline.
        if (result != null)
            return 0;

        for (RadarCamera camera : cameras) {
            String res2 = null;
            long cam_id = 0;
            try {
                String response = RadarApi.postCamera(camera,
                        RadarApplication.settings.getUserUid(),
                        RadarApplication.settings.getDeviceUid());
                if (response == null || response.length() == 0)
                    continue;

                JSONObject rootObject = new JSONObject(response);
                if (rootObject.has("error"))
                    res2 = rootObject.getString("error");
                if (res2 != null && res2.length() > 0) {
                    Log.e("publishCamera", "camera " + camera.getId() + " publish error:" + res2);
                } else {
                    if (rootObject.has("camera_id")) {
                        cam_id = rootObject.getLong("camera_id");
                        Log.d("publishCamera", "camera posted to site. New camera_id = " + cam_id + " audiofile:[" + camera.getNote() + "]");

                        // The camera's note holds the path of a recorded audio file. When present,
                        // it is uploaded under the new server camera id.
                        if (camera.getNote() != null && camera.getNote().length() > 0) {
                            // если есть аудиофайл - пошлем его
                            String result2 = RadarApi.uploadAudio(cam_id,
                                    camera.getNote(),
                                    RadarApplication.settings.getUserUid(),
                                    camera.getId());
                            if (result2 != null && result2.startsWith("Ok")) {
                                Log.d("publishCamera", "audio published! camera_id = " + cam_id + ". :[" + result2 + "]");
                                // The file is deleted and the note cleared only after an "Ok"
                                // reply, so a failed upload keeps the file and path for another
                                // try.
                                File file = new File(camera.getNote());
                                if (file.exists()) {
                                    file.delete();
                                    Log.d("publishCamera", "file removed: " + file.getAbsolutePath());
                                    camera.setNote("");
                                    dataSource.updateCamera(camera);
                                }
                            } else {
                                Log.d("publishCamera", "cannot publish audio! camera_id = " + cam_id + ". Error:[" + result2 + "]");
                                RadarApi.showToast(activity,
                                        "Ошибка отправки аудиофайла:" + result2,
                                        Toast.LENGTH_SHORT);
                            }
                        }

                        // The camera is marked published even if the audio upload failed, since
                        // that failure only shows a toast.
                        Date currDate = new Date(System.currentTimeMillis());
                        camera.setPublishDate(currDate);
                        // The server's long id is narrowed to int for storage, and updateCamera
                        // saves the publish date and id together.
                        camera.setCameraId(Integer.valueOf((int) cam_id));
                        dataSource.updateCamera(camera);
                        res++;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrash.report(ex);
            }
        } // end for each camera
        return res;
    }

    /**
     * Posts every comment from listUnmatched. On a clean reply, while holding the shared write
     * lock, it stores the server's msg_id and publish date, then refreshes the camera's mark and
     * reply count from the same reply. Empty replies and server errors leave the comment unmatched
     * for a later run.
     */
    public static void publishComments(CameraDao cameraDao, CommDatasource commDatasource) {
        Log.d("publishComments", "Started.");
        // найти все сообщения, которые не опубликованы
        List<Comment> arr = commDatasource.listUnmatched();
        if (arr == null || arr.size() == 0)
            return;
        Log.d("publishComments", "Started. List size= " + arr.size());
        int cnt = 0; // количество полученных ответов сервера
        for (Comment msg : arr) {
            // Reset for each comment, so the finally block unlocks only a lock taken in this
            // iteration.
            Lock lock = null;
            try {
                Log.d("publishComments", "Trying to publish comment id = " + msg.getId());
                String response = RadarApi.postComment(msg,
                        RadarApplication.settings.getUserUid(),
                        RadarApplication.settings.getDeviceUid());
                if (response == null || response.length() == 0)
                    continue;

                cnt++;
                // распаковываем данные из ответа
                JSONObject rootObject = new JSONObject(response);
                String res2 = null;
                if (rootObject.has("error"))
                    res2 = rootObject.getString("error");
                if (res2 != null && res2.length() > 0) {
                    Log.e("publishComments", "comment " + msg.getId() + " publish error:" + res2);
                } else {
                    // обновляем сообщение: статус публикации и новый id
                    lock = RadarApplication.dataManager.getWriteLock();
                    // The lock is taken only on the success path and held until finally. Updates
                    // to the comment and its camera are therefore made together under one lock.
                    lock.lock();
                    if (rootObject.has("msg_id")) {
                        long msg_id = rootObject.getLong("msg_id");
                        Log.d("publishComments", "comment posted to site. New msg_id = " + msg_id);
                        Date currDate = new Date(System.currentTimeMillis());
                        msg.setPublishDate(currDate);
                        msg.setMsgId(Integer.valueOf((int) msg_id));
                        commDatasource.update(msg);
                    }

                    // update camera
                    int camId = msg.getCameraId();
                    if (camId != 0) {
                        RadarCamera camera = null;
                        if (rootObject.has("camera_mark")) {
                            // Looks up the camera by server camera id at most once. The result is
                            // reused for the replies update below.
                            camera = cameraDao.getCameraByCameraId(camId);
                            if (camera != null)
                                camera.setMark(toFloat(rootObject.get("camera_mark")));
                        }
                        if (rootObject.has("replies")) {
                            if (camera == null)
                                camera = cameraDao.getCameraByCameraId(camId);
                            if (camera != null)
                                camera.setCount(rootObject.getInt("replies"));
                        }
                        // One updateCamera call saves both the mark and the count.
                        if (camera != null)
                            cameraDao.updateCamera(camera);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (lock != null)
                    lock.unlock();
            }
        }
    }

    /**
     * Any non-empty reply marks the error as published, whatever the reply says. Only network
     * failures or empty replies leave it for the next run.
     */
    public static void publishErrors(PostErrorDao dao) {
        List<PostError> errors = dao.getUnpublishedErrors();
        if (errors == null || errors.size() == 0)
            return;
        int cnt = 0;
        for (PostError err: errors) {
            try {
                String response = RadarApi.postError(err,
                        RadarApplication.settings.getUserUid(),
                        RadarApplication.settings.getDeviceUid());
                if (response == null || response.length() == 0)
                    continue;
                dao.markPublished(err.getId());
                cnt++;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void publishTracks(TrackDatasource dao) {
        // Takes at most 10000 points per call, so a larger backlog is sent over several runs.
        List<TrackPoint> points = dao.getTracks(10000);
        if (points == null || points.size() == 0)
            return;
        // The initial capacity is 100000 characters, to avoid regrowth for typical batches.
        StringBuilder sb = new StringBuilder(100000);
        String sep = "\n";
        // A header line starts the text, then one line per point's describe() output, all
        // separated by "\n". This also guarantees that postTrack never receives empty text.
        sb.append(";v1 (c) 2016 speedcam-host.example" + sep);
        for (TrackPoint point : points) {
            try {
                sb.append(point.describe()).append(sep);
            } catch (Exception ex) {
                // A point whose describe() throws is left out of the upload but stays in points.
                ex.printStackTrace();
            }
        } // end for
        JSONObject response = RadarApi.postTrack(sb.toString(),
                RadarApplication.settings.getUserUid(),
                RadarApplication.settings.getAuthor(),
                RadarApplication.settings.getDeviceUid());
        if (response!=null) {
            try {
                // Tracks are deleted only when the reply has "ok" equal to "true". Any other
                // reply, or null, keeps them for the next call.
                if (response.has("ok") && "true".equals(response.getString("ok"))) {
                    // Deletes exactly the list that was read, including any point whose describe()
                    // failed.
                    dao.deleteTracks(points);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
