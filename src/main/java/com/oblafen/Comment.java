/*
 * Holds one camera comment, either received from the server or written locally. The JSON
 * constructor reads only the keys present and leaves the others null. The local constructor fills
 * the author, text and mark and stamps all dates with the current time. CommDatasource.save gives
 * the local id, and a missing msgId marks a comment that has not been posted.
 */
package com.oblafen;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	/**
	 * Local row id; CameraDialog.submitComment counts an id above 0 as saved.
	 */
	private int id;
	/**
	 * Server id; null until the comment is known to the server.
	 */
	private Integer msgId;
	private String author;
	private Date date;
	private Date modified;
	private String subject;
	private String text;
	/**
	 * A Float, so a server comment without a mark stays null.
	 */
	private Float mark;
	private Date localDate; // Local date of creation 
	private  Date publishDate; // Time when message was published to the server	
	private String authorEmail;
	private Integer cameraId;

	public Comment() {
		
	}
	
	/**
	 * Each key is optional and a missing one leaves its field null; camera must not be null, since
	 * its id is read first.
	 */
	public Comment(RadarCamera camera, JSONObject messageJson) throws JSONException {
		try {
			cameraId = camera.getCameraId();
			if (messageJson.has("date"))
				date = RadarApi.parseDate(messageJson.getString("date"));				
			if (messageJson.has("id"))
				msgId = messageJson.getInt("id");
			if (messageJson.has("author"))
				author = messageJson.getString("author");
			if (messageJson.has("modified"))
				modified = RadarApi.parseDate(messageJson.getString("modified"));
			if (messageJson.has("subject"))
				subject = messageJson.getString("subject");
			if (messageJson.has("text"))
				text = messageJson.getString("text");
			
			if (messageJson.has("mark"))
				mark = RadarApi.toFloat(messageJson.getString("mark"));
			
		} catch (JSONException e) {
			// The exception is thrown on unchanged, so a malformed field fails the whole
			// constructor.
			throw e;
		}		
	}
	
	/**
	 * A comment made on the device: msgId and publishDate stay null and id stays 0 until it is
	 * saved.
	 */
	public Comment(Integer cameraId, String author, String authorEmail, String text, float mark) {
		this.author = author;
		this.authorEmail = authorEmail;
		this.text = text;
		this.mark = mark;
		date = new Date(System.currentTimeMillis());
		// date, modified and localDate all refer to the same Date object.
		modified = date;
		localDate = date;
		this.cameraId = cameraId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getMsgId() {
		return msgId;
	}

	public void setMsgId(Integer msgId) {
		this.msgId = msgId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * The date is formatted through RadarApi.formatDate.
	 */
	public String getDateText() {
		return RadarApi.formatDate(date);
	}
	
	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}	

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Float getMark() {
		return mark;
	}

	public void setMark(Float mark) {
		this.mark = mark;
	}

	public Date getLocalDate() {
		return localDate;
	}

	public void setLocalDate(Date localDate) {
		this.localDate = localDate;
	}

	public Date getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	public String getAuthorEmail() {
		return authorEmail;
	}

	public void setAuthorEmail(String authorEmail) {
		this.authorEmail = authorEmail;
	}


	public Integer getCameraId() {
		return cameraId;
	}

	public void setCameraId(Integer cameraId) {
		this.cameraId = cameraId;
	}
	
	
}
