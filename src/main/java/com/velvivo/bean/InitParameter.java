/*
 * Carries a version object and five integer counters as a plain value holder with no logic. With
 * the no-argument constructor the version stays null and every counter stays zero.
 */
package com.velvivo.bean;

public class InitParameter {
	private Version version;

	/**
	 * All five counters default to zero until they are set, and nothing here checks them for
	 * negative values.
	 */
	private int familyRecordCount, remindCount, sameStudentCount, focusLikeCount, focusReplyCount;

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public int getFamilyRecordCount() {
		return familyRecordCount;
	}

	public void setFamilyRecordCount(int familyRecordCount) {
		this.familyRecordCount = familyRecordCount;
	}

	public int getRemindCount() {
		return remindCount;
	}

	public void setRemindCount(int remindCount) {
		this.remindCount = remindCount;
	}

	public int getSameStudentCount() {
		return sameStudentCount;
	}

	public void setSameStudentCount(int sameStudentCount) {
		this.sameStudentCount = sameStudentCount;
	}

	public int getFocusLikeCount() {
		return focusLikeCount;
	}

	public void setFocusLikeCount(int focusLikeCount) {
		this.focusLikeCount = focusLikeCount;
	}

	public int getFocusReplyCount() {
		return focusReplyCount;
	}

	public void setFocusReplyCount(int focusReplyCount) {
		this.focusReplyCount = focusReplyCount;
	}

	public InitParameter() {
		super();
	}

	/**
	 * Sets all six fields at once in declaration order. Swapping two of the int arguments still
	 * compiles, so keep the order straight.
	 */
	public InitParameter(Version version, int familyRecordCount, int remindCount, int sameStudentCount,
			int focusLikeCount, int focusReplyCount) {
		super();
		this.version = version;
		this.familyRecordCount = familyRecordCount;
		this.remindCount = remindCount;
		this.sameStudentCount = sameStudentCount;
		this.focusLikeCount = focusLikeCount;
		this.focusReplyCount = focusReplyCount;
	}

}
