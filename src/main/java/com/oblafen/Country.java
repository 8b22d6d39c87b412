/*
 * Plain holder for one country row with id, code and title; id stays 0 until it is set, for
 * example by CountryDatasource.insert.
 */
package com.oblafen;

public class Country {
	private int id;
	private String code;
	private String title;
	
	public Country() {
		
	}
	
	public Country(String code, String title) {
		this.code = code;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
    
}
