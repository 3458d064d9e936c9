/*
 * Holds a user's basic profile as public fields with no behavior of its own. The fields cover
 * identity, names, numeric province and city, location, links, gender, creation text, and
 * follower, friend, status and favourite counts. Fixing serialVersionUID keeps serialized copies
 * compatible across builds.
 */
package com.cyveren.social.sinaweibo;

import com.cyveren.webapi.bean.Bean;

/**
 * 
 * 类名称：UserMessage.java
 * 类描述：用户的基本信息
 */
public class UserMessage extends Bean {
    private static final long serialVersionUID = -2471017528309476436L;

    public String id;
    public String screen_name;
    public String name;
    public int province;
    public int city;
    public String location;
    public String url;
    public String profile_image_url;
    public String domain;
    public String gender;
    public int followers_count;
    public int friends_count;
    public int statuses_count;
    public int favourites_count;
    public String created_at;
    public String avatar_large;

}
