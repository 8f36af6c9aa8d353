/*
 * Sorts posts newest first by comparing their timestamps in reverse, so a later post comes before
 * an earlier one.
 */
package com.velvevio.cacomic.models;

import java.util.Comparator;
import java.util.Date;

public class PostComparator implements Comparator<Post> {
    @Override
    public int compare(Post o1, Post o2) {
        Date date1 = new Date(o1.timestamp);
        Date date2 = new Date(o2.timestamp);

        return date2.compareTo(date1);
    }
}
