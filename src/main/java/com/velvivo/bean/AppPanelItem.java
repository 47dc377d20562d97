package com.velvivo.bean;

/**
 * One key of the chat's app panel, read from the "app_panel" asset: the drawable id and name of
 * its icon, its text and its type. A blank padding key keeps the defaults.
 */
public class AppPanelItem {

	private int id;
	private String faceName;
	private String character;
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFaceName() {
		return faceName;
	}

	public void setFaceName(String faceName) {
		this.faceName = faceName;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
