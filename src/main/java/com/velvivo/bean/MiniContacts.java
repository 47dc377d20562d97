package com.velvivo.bean;

/**
 * A suggestion of the invite input: name, phone, the text shown for it (highlighted while
 * filtering), its type (1 phone contact, 2 contact of the app) and tempName (the phone again
 * for type 2).
 */
public class MiniContacts {

	private String name;
	private String phone;
	private CharSequence display;
	private int type;
	private String tempName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public CharSequence getDisplay() {
		return display;
	}

	public void setDisplay(CharSequence display) {
		this.display = display;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTempName() {
		return tempName;
	}

	public void setTempName(String tempName) {
		this.tempName = tempName;
	}
}
