/*
 * Holds a station's name and stream URL, set once in the constructor and only read afterwards.
 */
package com.pelravia.rawplay;

/**
 * An internet radio station: its name and its stream URL.
 */
public class netRadioSite {
	private String name;
	private String url;

	public netRadioSite(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getURL() {
		return url;
	}
}
