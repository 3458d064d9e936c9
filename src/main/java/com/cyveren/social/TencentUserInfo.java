/*
 * Holds public fields of a user profile: three int counts, int city and country codes, and string
 * fields for ids, names, head, location, province code and sex.
 */
package com.cyveren.social;

import com.cyveren.webapi.bean.Bean;

public class TencentUserInfo extends Bean {
	
	private static final long serialVersionUID = -2471017528309476436L;
	
	public int fansnum;
	public int idolnum;
	public int tweetnum;
	public int city_code;
	public int country_code;
	public String openid;
	public String nick;
	public String id;
	public String name;
	public String head;
	public String location;
	public String province_code;
	public String sex;
}
