/*
 * Holds one camera record as plain properties, plus an optional path string. getPolylines parses
 * the path into lists of GeoPoint and caches the result until setPath replaces the string. hasTag
 * tests the tags string for a substring. toString builds a short label from id, title, position
 * and speed limit.
 */
package com.oblafen;

import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.util.GeoPoint;

public class RadarCamera {
	// private
	private int id;
	private String type;
	private String title;
	private double latitude;
	private double longitude;
	private int speedLimit;
	private double mark;
	private int count;
	private String road;
	private double heading;
	private Integer cameraId;
	private Date created;
	private Date publishDate;
	private String author;
	private String authorEmail;
	private int shape;
	private String tags;
	private String voice;
    private String note;
    private String path;

    /**
     * Parsed form of path. Null means the path was not parsed yet or has changed since.
     */
    private ArrayList polylines = null;

    public Integer getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(Integer zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Nullable, so null is distinct from any zoom value.
     */
    private Integer zoomLevel;

	// public
	public RadarCamera() {
	}
	
	public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        // polylines is derived from path, so it is parsed again on the next getPolylines call
        this.polylines = null;
    }



    public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getSpeedLimit() {
		return this.speedLimit;
	}

	public void setSpeedLimit(int speedLimit) {
		this.speedLimit = speedLimit;
	}

	public double getMark() {
		return mark;
	}

	public void setMark(double mark) {
		this.mark = mark;
	}

	public int getCount() {
	    return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

	public String getRoad() {
		return road;
	}

	public void setRoad(String road) {
		this.road = road;
	}

	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public Integer getCameraId() {
		return cameraId;
	}

	public void setCameraId(Integer cameraId) {
		this.cameraId = cameraId;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorEmail() {
		return authorEmail;
	}

	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}

	public int getShape() {
	    return shape;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

	/**
	 * Matches t anywhere in the tags string, not as a whole tag, so "bus" also matches "busline".
	 * Null tags give false.
	 */
	public boolean hasTag(String t) {
		return this.tags!=null && this.tags.indexOf(t)>=0;
	}

	@Override
	public String toString() {
		// For example, id 5, title "A", position 55.7,37.6 and limit 60 give "5:A(55.7,37.6:60)".
		return this.id + ":"+ this.title + "("+this.latitude+","+this.longitude+":"+this.speedLimit+")";
	}

	// parses the path ("lat,lon/lat,lon;...") into lists of points, cached after the first call
	public ArrayList getPolylines() {

        // A null or empty path returns null, not an empty list, and nothing is cached in that
        // case.
        if (this.getPath() == null || this.getPath().length() == 0) return null;
        
        if (this.polylines!=null) {
            return this.polylines;
        }

        // Each ';'-separated part becomes one polyline in the result, in the same order.
        String[] polyStrs = path.split(";");

        ArrayList result = new ArrayList(polyStrs.length);

        for (int polyIdx=0;polyIdx<polyStrs.length;polyIdx++) {
            String polyStr = polyStrs[polyIdx];

            if (polyStr==null) continue;

            // An optional "L#" prefix on a part is dropped before its points are read.
            if (polyStr.startsWith("L#")) {
                polyStr = polyStr.substring(2);
            }

            String coordStrs[] = polyStr.split("/");
            ArrayList coordinates = new ArrayList(coordStrs.length);

            for(int i=0;i<coordStrs.length;i++) {
                String coordStr = coordStrs[i];
                // Each point is "lat,lon", so "55.75,37.61/55.76,37.62" gives two GeoPoints. A
                // point without a comma or with a bad number throws, and nothing is cached.
                String latlon[] = coordStr.split(",");
                double lat = Double.parseDouble(latlon[0]);
                double lon = Double.parseDouble(latlon[1]);
                coordinates.add(new GeoPoint(lat,lon));
            }

            result.add(coordinates);
        }
        // Later calls return this same list object until setPath clears it.
        this.polylines = result;
        return polylines;
    }
}
