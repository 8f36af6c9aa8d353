/*
 * Holds one comic's fields as plain strings, each set through its own setter and some read back
 * through getters; nothing here parses, checks or converts a value, so sizes, times and counts
 * come back exactly as they were set.
 */
package com.velvevio.cacomic;

import java.util.List;

/**
 * One comic of the old list pages. likeitems stays null until the comic has a like.
 */
public class ComicItem {
    private String id;
    private String title;
    private String name;
    private String picture;
    private String source;
    /**
     * Kept as text exactly as given, like width; nothing in this class turns it into a number.
     */
    private String height;
    private String width;
    private String link;
    private String icon;
    private String created_time;
    /**
     * A count held as text; getLikes returns the same string, so any arithmetic is left to the
     * caller.
     */
    private String likes;
    List<LikeItem> likeitems;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }
}
