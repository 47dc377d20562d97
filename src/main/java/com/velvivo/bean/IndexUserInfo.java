package com.velvivo.bean;

/**
 * A participant of a feed thread, kept as JSON in IndexShow.participants: user id, avatar key
 * and name. Two entries are equal when their ids are.
 */
public class IndexUserInfo {

	private int id;
	private String icon;
	private String name;

	public IndexUserInfo() {
	}

	public IndexUserInfo(int id, String icon, String name) {
		this.id = id;
		this.icon = icon;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IndexUserInfo && ((IndexUserInfo) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
