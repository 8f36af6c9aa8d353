package com.velvevio.cacomic.models;

/**
 * A comment on a comic, stored at comics-comments/<postKey>/<key>.
 */
public class Comment {
    public String uid;
    public String author;
    public String text;

    public Comment() {}

    public Comment(String uid, String author, String text) {
        this.uid = uid;
        this.author = author;
        this.text = text;
    }
}
