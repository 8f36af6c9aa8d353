/*
 * Holds one report against a post, naming the reporter, the post's author and a comment, and turns
 * it into a map for writing to Firebase Realtime Database. Firebase uses the no-argument
 * constructor to build instances when reading. The other constructor fills every field except the
 * timestamp, which toMap leaves for the server to set.
 */
package com.velvevio.cacomic.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class Report {
    /**
     * Neither constructor sets this; it gets a value when Firebase reads a stored report back.
     */
    public long reportedTimestamp;
    public String reportedType;
    public String reportedByUid,
                  reportedByDisplayName,
                  reportedComment,
                  authorUid,
                  authorDisplayName,
                  postKey,
                  postTitle;

    public Report() {
        // Default constructor for firebase
    }

    public Report(String reportedType, String reportedByUid, String reportedByDisplayName, String reportedComment, String authorUid, String authorDisplayName, String postKey, String postTitle) {
        this.reportedType = reportedType;
        this.reportedByUid = reportedByUid;
        this.reportedByDisplayName = reportedByDisplayName;
        this.reportedComment = reportedComment;
        this.authorUid = authorUid;
        this.authorDisplayName = authorDisplayName;
        this.postKey = postKey;
        this.postTitle = postTitle;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // This placeholder makes the server write its own time, so the reporter's device clock
        // plays no part.
        result.put("reportedTimestamp", ServerValue.TIMESTAMP);
        result.put("reportedType", reportedType);
        result.put("reportedByUid", reportedByUid);
        result.put("reportedByDisplayName", reportedByDisplayName);
        result.put("reportedComment", reportedComment);
        result.put("authorUid", authorUid);
        result.put("authorDisplayName", authorDisplayName);
        result.put("postKey", postKey);
        result.put("postTitle", postTitle);

        return result;
    }
}
