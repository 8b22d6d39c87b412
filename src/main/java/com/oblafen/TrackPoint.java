/*
 * One recorded track sample: position, time, speed, angle, altitude, alert data and a camera id.
 * Values are set through setters and flattened by describe into a single pipe-separated line.
 */
package com.oblafen;

import java.util.Date;

public class TrackPoint
{
    /**
     * The fields are package-visible, so classes in this package can read them directly as well as
     * through getId.
     */
    long id;
    double lat;
    double lon;
    Date date;
    Integer speed;
    boolean alert;
    Integer angle;
    double altitude;
    Integer alertSpeed;
    Integer cameraId;


    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setLat(double v)
    {
        lat = v;
    }

    public void setLon(double v)
    {
        lon = v;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public void setSpeed(Integer speed)
    {
        this.speed = speed;
    }

    public void setAlert(boolean alert)
    {
        this.alert = alert;
    }

    public void setAngle(Integer angle)
    {
        this.angle = angle;
    }

    public void setAltitude(double altitude)
    {
        this.altitude = altitude;
    }

    public void setAlertSpeed(Integer alertSpeed)
    {
        this.alertSpeed = alertSpeed;
    }

    public void setCameraId(Integer cameraId)
    {
        this.cameraId = cameraId;
    }

    /**
     * Writes nine fields separated by "|" in a fixed order: formatted date, lat, lon, speed, alert
     * as 1 or 0, angle, altitude, alertSpeed and cameraId. A null Integer field appears as the
     * text null, e.g. "...|null|...".
     */
    public String describe()
    {
        StringBuilder sb = new StringBuilder(100);
        sb.append(TrackDatasource.formatDate(date)).append("|");
        sb.append(lat).append("|");
        sb.append(lon).append("|");
        sb.append(speed).append("|");
        sb.append(alert ? "1" : "0").append("|");
        sb.append(angle).append("|");
        sb.append(altitude).append("|");
        sb.append(alertSpeed).append("|");
        sb.append(cameraId);

        return sb.toString();
    }
}
