package com.evrirel.stroe.model;

/**
 * A subject (a themed group of apps) with its title, description and picture.
 */
public class AppSubject {
	private String title;
	private String desc;
	private String pic;

	public String getDesc() {
		return desc;
	}

	public String getPic() {
		return pic;
	}

	public String getTitle() {
		return title;
	}
}
