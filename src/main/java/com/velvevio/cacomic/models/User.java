package com.velvevio.cacomic.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A user record as stored at users/<key>. The four maps hold uid to display name and are never
 * null, so a fresh User can be checked and changed straight away.
 */
public class User {
    public String key;
    public String username;
    public String email;
    public String bio;
    public String location;
    public Map<String, String> following = new HashMap<>();
    public Map<String, String> followers = new HashMap<>();
    public Map<String, String> blocking = new HashMap<>();
    public Map<String, String> blockers = new HashMap<>();

    /**
     * Set only on list entries, to show how they relate to the current user; not stored.
     */
    public transient boolean isFollowing = false;
    public transient boolean isBlocking = false;
}
