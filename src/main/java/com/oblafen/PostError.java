/*
 * Plain record for one post_error row, filled by PostErrorDao column by column; publishDate has a
 * setter but no getter, so callers cannot read it back through this class.
 */
package com.oblafen;

import java.util.Date;

public class PostError {
	
	/**
	 * Row id; PostErrorDao reads it with getInt, so values beyond int range arrive narrowed.
	 */
	long id;
	double lat;
	double lon;
	String type;
	String value;
	String msg;
	String user;
	Date publishDate;
	

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
	
	public void setPublishDate(Date date) {
		this.publishDate = date;		
	}
}
