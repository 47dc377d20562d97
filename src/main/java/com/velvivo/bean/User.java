package com.velvivo.bean;

/**
 * The user named in an invitation-accepted push: the account id of who accepted.
 */
public class User {

	private Long accountId;

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}
}
