/*
 * Plain holder for the account the SDK hands to the game. Each field has a getter and a setter
 * that store the value without any check, so null and empty strings pass through unchanged.
 * authState is 0 and the other fields are null until they are set.
 */
package com.bravitor.account.listener;

/**
 * The logged-in account handed to the game.
 */
public class YDAccountModel {

	private String accountName;
	private String phoneNumber;
	private String password;
	private String uid;
	private int authState;
	private String birthday;
	private String token;
	private String openId;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getAuthState() {
		return authState;
	}

	public void setAuthState(int authState) {
		this.authState = authState;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

}
