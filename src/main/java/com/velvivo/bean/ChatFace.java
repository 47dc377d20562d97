package com.velvivo.bean;

/**
 * One key of the emoji panel: the drawable id of its picture, the text code it stands for in a
 * message (e.g. "[微笑]") and the drawable's name. A blank padding key has id 0 and no code.
 */
public class ChatFace {

	private int id;
	private String character;
	private String faceName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	public String getFaceName() {
		return faceName;
	}

	public void setFaceName(String faceName) {
		this.faceName = faceName;
	}
}
