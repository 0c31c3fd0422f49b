package com.pelrerel.cast.live;

/**
 * Plain holder for Graph profile fields. Both fields default to empty strings rather than null.
 */
public class UserProfile {
	String userId = "";
	String userName = "";

	public String getUserId() {
		return userId;
	}

	/** Sets the user id. 사용자 ID를 설정합니다. **/
	public void setUserId(String id) {
		userId = id;
	}

	public String getUserName() {
		return userName;
	}

	/** Sets the username. 사용자 이름을 설정합니다. **/
	public void setUserName(String name) {
		userName = name;
	}

}
