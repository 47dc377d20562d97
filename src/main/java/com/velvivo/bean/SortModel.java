package com.velvivo.bean;

/**
 * A row of an alphabetically indexed contact list: the name shown, its index letter ("A".."Z"
 * or "#") and full pinyin, a second line (signature or phone), the avatar key, the account id
 * (0 when unknown) and server id, whether the row is selected and whether it is a student.
 */
public class SortModel {

	private String name;
	private String sortLetters;
	private String sortLetterCompletely;
	private String content;
	private String image;
	private long accountId;
	private Long serverId;
	private boolean selected;
	private boolean student;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getSortLetterCompletely() {
		return sortLetterCompletely;
	}

	public void setSortLetterCompletely(String sortLetterCompletely) {
		this.sortLetterCompletely = sortLetterCompletely;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isStudent() {
		return student;
	}

	public void setStudent(boolean student) {
		this.student = student;
	}
}
