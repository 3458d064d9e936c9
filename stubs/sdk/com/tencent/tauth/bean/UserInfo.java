// Stand-in for the QZone user info answer.
package com.tencent.tauth.bean;

public class UserInfo {

	private String nickName;

	public UserInfo(String nickName) {
		this.nickName = nickName;
	}

	public String getNickName() {
		return nickName;
	}
}
