/*
 * Manages the app's SQLite database, with a comics table of saved comic layouts and an image table
 * of stored image bytes with their url, scope, type, owner, tag, link and sort position. Each
 * method opens the database through the helper, runs one insert, update, delete or query, and
 * returns an id, a changed-row count, a map, a decoded value or an open Cursor. Image lists are
 * sorted by position, then timestamp. Cursors returned from the query methods are left open for
 * the caller to close. The image lookups close theirs before returning.
 */
package com.velvevio.cacomic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DBTools extends SQLiteOpenHelper {

    private static final String TAG = "DBTools";
    private static final String DATABASE_NAME = "comicbook5.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
     * database file.
     */
    private static final int DATABASE_VERSION = 5;
    public static final String TABLE_NAME = "imagetable";
    public static final String COLUMN_NAME = "imagename";

    public DBTools(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override public void onCreate(SQLiteDatabase db) {


        // The column order here is the order getAllComics and getComicInfo read by index: 0
        // comicId through 7 versionCode.
        String CREATE_COMIC_TABLE = "CREATE TABLE comics ( " +
                "comicId INTEGER PRIMARY KEY, " +
                "title TEXT, " +
                "frames TEXT, " +
                "createdAt TEXT, " +
                "updatedAt TEXT, " +
                "comicWidth INTEGER, " +
                "comicHeight INTEGER, " +
                "versionCode INTEGER )";

        db.execSQL(CREATE_COMIC_TABLE);

        // create image table
        String CREATE_IMAGE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_NAME + " BLOB NOT NULL, " +
                "imageurl TEXT, " +
                "imagescope TEXT, " +
                "imagetype TEXT, " +
                "userid TEXT, " +
                "username TEXT, " +
                "tag TEXT, " +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "linkedimage TEXT, " +
                "position INTEGER  );";

        db.execSQL(CREATE_IMAGE_TABLE);

        Log.d(TAG, "Database Created Successfully");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Current database version: " + oldVersion + ", new version: " + newVersion);
        // Add the position column to the image table
        String ALTER_IMAGE_TABLE = "ALTER TABLE " + TABLE_NAME + " ADD position INTEGER;";

        // Runs for any upgrade, whatever oldVersion is. A new install never gets here, because
        // onCreate already makes the position column.
        db.execSQL(ALTER_IMAGE_TABLE);

        Log.d(TAG, "Database Upgraded Successfully");
    }

    public long insertImage(byte[] imageBitmap, String imageUrl, String imageScope, String imageType, String userId, String username, String imageTag, String linkedImage) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, imageBitmap);
        values.put("imageurl", imageUrl);
        values.put("imagescope", imageScope);
        values.put("imagetype", imageType);
        values.put("userid", userId);
        values.put("username", username);
        values.put("tag", imageTag);
        values.put("linkedimage", linkedImage);
        // Gives the new row's _id, or -1 when the insert fails, for example when imageBitmap is
        // null, since that column is NOT NULL. Timestamp is filled by its default, and position
        // stays null.
        long id = db.insert(TABLE_NAME, null, values);
        return id;
    }

    public long updateImageScope(String imageUrl, String imageScope) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("imagescope", imageScope);
        // Returns the number of rows changed. Every row with this imageurl is updated.
        return db.update(TABLE_NAME, content, "imageurl=?", new String[]{imageUrl});
    }

    public long updateImageTag(String imageUrl, String imageTag) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put("tag", imageTag);
        // Matches the image itself and every row whose linkedimage points at it, so linked images
        // get the same tag.
        return db.update(TABLE_NAME, content, "imageurl=? or linkedimage=?", new String[]{imageUrl, imageUrl});
    }

    public int deleteImage(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        // delete row
        return db.delete(TABLE_NAME, "_id=" + id, null);
    }

    public int deleteImagesByOthers() {
        SQLiteDatabase db = this.getWritableDatabase();

        // delete row
        return db.delete(TABLE_NAME, "username<>?", new String[]{"Me"});
    }

    public int deleteImagesByMe() {
        SQLiteDatabase db = this.getWritableDatabase();

        // delete row
        return db.delete(TABLE_NAME, "username=?", new String[]{"Me"});
    }

    public int deleteImagesByUsername(String username) {
        SQLiteDatabase db = this.getWritableDatabase();

        // delete row
        return db.delete(TABLE_NAME, "username=?", new String[]{username});
    }

    public int deleteImagesByUsernameAndTag(String username, String tag) {
        SQLiteDatabase db = this.getWritableDatabase();

        // delete row
        return db.delete(TABLE_NAME, "username=? and tag=?", new String[]{username, tag});
    }


    // insert comic details in SQLite
    public void insertComic(HashMap<String, String> queryValues) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", queryValues.get("title"));
        values.put("frames", queryValues.get("frames"));
        values.put("createdAt", queryValues.get("createdAt"));
        values.put("updatedAt", queryValues.get("updatedAt"));
        values.put("comicWidth", queryValues.get("comicWidth"));
        values.put("comicHeight", queryValues.get("comicHeight"));
        values.put("versionCode", queryValues.get("versionCode"));
        // Numeric fields arrive as strings and SQLite stores them in the INTEGER columns. comicId
        // is left out, so SQLite assigns it.
        database.insert("comics", null, values);
    }

    // Update comic details
    public int updateComic(HashMap<String, String> queryValues) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", queryValues.get("title"));
        values.put("frames", queryValues.get("frames"));
        values.put("updatedAt", queryValues.get("updatedAt"));
        values.put("comicWidth", queryValues.get("comicWidth"));
        values.put("comicHeight", queryValues.get("comicHeight"));
        values.put("versionCode", queryValues.get("versionCode"));
        // createdAt is not changed. Returns the number of rows updated, 0 when no comic has the
        // given comicId.
        return database.update("comics", values, "comicId = ?", new String[]{queryValues.get("comicId")});
    }

    public void deleteComic(String id) {
        String deleteQuery = "DELETE FROM  comics where comicId=?";

        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL(deleteQuery, new Object[]{String.valueOf(id)});
    }

    // Get All Comics
    public ArrayList<HashMap<String, String>> getAllComics() {
        ArrayList<HashMap<String, String>> comics;
        comics = new ArrayList<HashMap<String, String>>();
        String selectQuery = "SELECT  * FROM comics";
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                // Reads by column position, so this follows the CREATE TABLE order.
                map.put("comicId", cursor.getString(0));
                map.put("title", cursor.getString(1));
                map.put("frames", cursor.getString(2));
                map.put("createdAt", cursor.getString(3));
                map.put("updatedAt", cursor.getString(4));
                // If reading any of these columns throws, the rest are skipped and the map lacks
                // those keys, so callers must allow for missing width, height or version.
                try {
                    map.put("comicWidth", cursor.getString(5));
                    map.put("comicHeight", cursor.getString(6));
                    map.put("versionCode", cursor.getString(7));
                } catch (Exception e) {

                }

                comics.add(map);

            } while (cursor.moveToNext());
        }
        cursor.close();
        // return comic list
        return comics;
    }

    /**
     * Returns an empty map when no comic has this id. comicId is the primary key, so the loop sees
     * at most one row. The id itself is not put in the map.
     */
    public HashMap<String, String> getComicInfo(String id) {
        HashMap<String, String> info = new HashMap<String, String>();
        String selectQuery = "SELECT * FROM comics where comicId=?";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        // looping through all rows and adding to map
        if (cursor.moveToFirst()) {
            do {

                info.put("title", cursor.getString(1));
                info.put("frames", cursor.getString(2));
                info.put("createdAt", cursor.getString(3));
                info.put("updatedAt", cursor.getString(4));
                try {
                    info.put("comicWidth", cursor.getString(5));
                    info.put("comicHeight", cursor.getString(6));
                    info.put("versionCode", cursor.getString(7));
                } catch (Exception e) {

                }


            } while (cursor.moveToNext());
        }
        cursor.close();
        // return comic info
        return info;
    }

    public Bitmap getImage(String imageUrl) {
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "select imagename  from imagetable where imageUrl=?";

        // If several rows share the url, the first row returned is used. String.valueOf turns a
        // null url into the text "null", which is then matched literally.
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(imageUrl)});
        if (cursor.moveToFirst()) {
            byte[] blob = cursor.getBlob(0);
            cursor.close();
            // Gives null if the bytes don't decode to an image.
            return BitmapFactory.decodeByteArray(blob, 0, blob.length);
        }

        // Reached only when no row matched; the cursor is still open here and is closed.
        if (null != cursor && !cursor.isClosed()){
            cursor.close();
        }
        return null;
    }

    public byte[] getImageBytes(String imageUrl) {
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "select imagename  from imagetable where imageUrl=?";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(imageUrl)});
        // Same lookup as getImage, but returns the stored bytes without decoding them.
        if (cursor.moveToFirst()) {
            byte[] blob = cursor.getBlob(0);
            cursor.close();
            return blob;
        }

        if (null != cursor && !cursor.isClosed()){
            cursor.close();
        }
        return null;
    }

    public String getImageUsername(String imageUrl) {
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "select username  from imagetable where imageUrl=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(imageUrl)});
        if (cursor.moveToFirst()) {
            // Null both when no row matches and when the matched row has no username.
            String username = cursor.getString(cursor.getColumnIndex("username"));
            cursor.close();
            return username;
        }
        if (null != cursor && !cursor.isClosed()){
            cursor.close();
        }
        return null;
    }

    public String getImageTag(String imageUrl) {
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "select tag from imagetable where imageUrl=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(imageUrl)});
        if (cursor.moveToFirst()) {
            String tag = cursor.getString(cursor.getColumnIndex("tag"));
            cursor.close();
            return tag;
        }
        if (null != cursor && !cursor.isClosed()){
            cursor.close();
        }
        return null;
    }

    /**
     * True only when a row has both this url and this scope; a row with the same url but another
     * scope gives false.
     */
    public boolean isImageExists(String imageUrl, String imageScope) {
        SQLiteDatabase database = this.getReadableDatabase();
        String selectQuery = "select imagename  from imagetable where imageUrl=? and imagescope=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(imageUrl), String.valueOf(imageScope)});
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }

        if (null != cursor && !cursor.isClosed()){
            cursor.close();
        }
        return false;
    }

    public Cursor getAllImages(String imageType, String imageTag, String linkedImageUrl)  {
        SQLiteDatabase database = this.getReadableDatabase();
        Log.d(TAG, "getAllImages: " + imageType + ":" + imageTag + ":" + linkedImageUrl);
        // With no linked url this matches rows whose imageurl equals imageTag. Otherwise it
        // returns the images linked to linkedImageUrl. A null linkedImageUrl throws here. In
        // ascending order SQLite sorts null positions first, so images never placed by sort appear
        // before placed ones, each group by timestamp.
        if (linkedImageUrl.equals("")) {
            return database.query(
                    TABLE_NAME,
                    null,
                    "imagetype=? and imageurl=?",
                    new String[]{imageType, imageTag},
                    null,
                    null,
                    "position, timestamp");
        } else {
            return database.query(
                    TABLE_NAME,
                    null,
                    "imagetype=? and linkedimage=?",
                    new String[]{imageType, linkedImageUrl},
                    null,
                    null,
                    "position, timestamp");
        }
    }

    public Cursor getAllImagesByUsernameAndTag(String username, String tag, String imageType) {
        SQLiteDatabase database = this.getReadableDatabase();
        Log.d(TAG, "getAllImagesByUsernameAndTag: " + username + ":" + tag + ":" + imageType);
        return database.query(
                TABLE_NAME,
                null,
                "username=? and tag=? and imagetype=? and linkedimage=?",
                new String[]{username, tag, imageType, ""},
                null,
                null,
                "position, timestamp");
    }

    public Cursor getAllImagesByUsername(String username, String imageType, String linkedImage) {
        SQLiteDatabase database = this.getReadableDatabase();
        Log.d(TAG, "getAllImagesByUsername: " + username + ":" + imageType + ":" + linkedImage);
        return database.query(
                TABLE_NAME,
                null,
                "username=? and imagetype=? and linkedimage=?",
                new String[]{username, imageType, linkedImage},
                null,
                null,
                "position, timestamp");
    }

    public Cursor getAllFavoriteImages(String imageType, String linkedImage)  {
        SQLiteDatabase database = this.getReadableDatabase();
        Log.d(TAG, "getAllImages: " + imageType);
        return database.query(
                TABLE_NAME,
                null,
                "imagetype=? and linkedimage=? and tag=?",
                new String[]{imageType, linkedImage, "favorite"},
                null,
                null,
                "position, timestamp");
    }

    public Cursor getSearchedImages(String imageType, String imageTag, String keyword) {
        SQLiteDatabase database = this.getReadableDatabase();
        String query;
        String[] args;
        // A keyword starting with "#" is a prefix search on the image url, for example "#cat"
        // matches urls beginning "#cat". Any other keyword must equal the username exactly.
        if (keyword.startsWith("#")) {
            query = "select * from imagetable where imagetype=? and linkedimage=? and imageUrl like ? order by position, timestamp";
            args = new String[]{String.valueOf(imageType), String.valueOf(imageTag), keyword + "%"};
        } else {
            query = "select * from imagetable where imagetype=? and linkedimage=? and username = ? order by position, timestamp";
            args = new String[]{String.valueOf(imageType), String.valueOf(imageTag), keyword};
        }

        Cursor cursor = database.rawQuery(query, args);

        return cursor;
    }

    public Cursor getAllCustomImageAuthors(String imageType) {
        SQLiteDatabase database = this.getReadableDatabase();
        // One row per author with the number of their images of this type. Rows with a NULL
        // username are left out, since NULL<>'Me' is not true.
        String query = "select username,count(username) as post_count from imagetable where imagetype=? and username<>'Me' group by username order by username";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(imageType)});

        return cursor;
    }

    public Cursor getSearchedCustomImageAuthors(String imageType, String keyword) {
        SQLiteDatabase database = this.getReadableDatabase();
        String query = "select username,count(username) as post_count from imagetable where imagetype=? and username<>'Me' and username like ? group by username order by username";

        // The keyword is wrapped in %, so it may match anywhere in the name. SQLite's LIKE ignores
        // case for ASCII letters, so "ann" also matches "ANNA".
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(imageType), "%" + keyword + "%"});

        return cursor;
    }

    public Cursor getAllCustomImagesByAuthor(String username, String imageType) {
        SQLiteDatabase database = this.getReadableDatabase();
        // One row per tag for this author and type, with how many images carry it. Images with no
        // tag are counted together under a NULL tag.
        String query = "select tag,count(*) as count from imagetable where username=? and imagetype=? group by tag order by username desc";

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(username), String.valueOf(imageType)});

        return cursor;
    }

    public Cursor getSearchedCustomImagesByAuthor(String username, String imageType, String keyword) {
        SQLiteDatabase database = this.getReadableDatabase();
        // Like getAllCustomImagesByAuthor, but only tags containing the keyword; the NULL-tag
        // group never matches.
        String query = "select tag,count(*) as count from imagetable where username=? and imagetype=? and tag like ? group by tag order by username desc";

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(username), String.valueOf(imageType), "%" + keyword + "%"});

        return cursor;
    }

    /**
     * Stores position in the position column of row id. Lower positions are listed first by the
     * image queries. Returns the number of rows changed.
     */
    public int sort(int id, int position) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues args = new ContentValues();
        args.put("position", position);

        return db.update(TABLE_NAME, args, "_id=?", new String[] {String.valueOf(id)});
    }
}
