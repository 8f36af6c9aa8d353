/*
 * Exercises DBTools on the Robolectric application context. It covers comic records passed as
 * string maps, image rows with scope, tag, parent link and sort position, and grouped queries over
 * custom images by author and tag. Results from cursor queries are read through column, which
 * drains and closes each cursor. Row ids returned by the insert calls are fed back into sort and
 * deleteImage.
 */
package com.velvevio.cacomic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBToolsTest {
    private DBTools db;

    @Before
    public void open() {
        db = new DBTools(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a complete comic map. Tests overwrite single keys, such as comicId or updatedAt, to
     * express an update.
     */
    private static HashMap<String, String> comic(String title, String frames) {
        HashMap<String, String> m = new HashMap<>();
        m.put("title", title);
        m.put("frames", frames);
        m.put("createdAt", "2026-01-01");
        m.put("updatedAt", "2026-01-01");
        m.put("comicWidth", "800");
        m.put("comicHeight", "600");
        m.put("versionCode", "1");
        return m;
    }

    /**
     * Reads the named column from the cursor's current position to its end and then closes it, so
     * a cursor passed here cannot be read again.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(name)));
        c.close();
        return out;
    }

    @Test
    public void comicsInsertUpdateListGetDelete() {
        db.insertComic(comic("First", "f1"));
        db.insertComic(comic("Second", "f2"));
        ArrayList<HashMap<String, String>> all = db.getAllComics();
        assertEquals(2, all.size());
        // The id comes from the second entry, which the title check confirms is the comic inserted
        // second.
        String id = all.get(1).get("comicId");
        assertEquals("Second", all.get(1).get("title"));
        assertEquals("800", all.get(1).get("comicWidth"));

        HashMap<String, String> changed = comic("Second v2", "f2b");
        changed.put("comicId", id);
        changed.put("updatedAt", "2026-02-02");
        // updateComic returns the number of rows changed, so a match on comicId gives 1.
        assertEquals(1, db.updateComic(changed));
        HashMap<String, String> info = db.getComicInfo(id);
        assertEquals("Second v2", info.get("title"));
        assertEquals("f2b", info.get("frames"));
        assertEquals("2026-01-01", info.get("createdAt"));
        assertEquals("2026-02-02", info.get("updatedAt"));

        changed.put("comicId", "999");
        // An unknown comicId changes no rows, and getComicInfo then returns an empty map rather
        // than null.
        assertEquals(0, db.updateComic(changed));
        assertTrue(db.getComicInfo("999").isEmpty());

        db.deleteComic(id);
        assertTrue(db.getComicInfo(id).isEmpty());
        assertEquals(1, db.getAllComics().size());
    }

    @Test
    public void imageRowsScopeTagAndSort() {
        byte[] px = {1, 2, 3};
        long a = db.insertImage(px, "#cat1", "private", "character", "u1", "Me", "pets", "");
        long b = db.insertImage(px, "#cat2", "private", "character", "u1", "Me", "pets", "");
        // The last argument links this pose row to the #cat1 image.
        db.insertImage(px, "#cat1-pose", "private", "character", "u1", "Me", "pets", "#cat1");
        db.insertImage(px, "#dog", "public", "character", "u2", "Ann", "favorite", "");
        // Insert ids are positive and grow with each insert.
        assertTrue(a > 0 && b > a);

        assertArrayEquals(px, db.getImageBytes("#cat1"));
        assertNull(db.getImageBytes("#none"));
        assertEquals("Ann", db.getImageUsername("#dog"));
        assertEquals("pets", db.getImageTag("#cat1"));

        assertEquals(1, db.updateImageScope("#cat1", "public"));
        assertTrue(db.isImageExists("#cat1", "public"));
        assertFalse(db.isImageExists("#cat1", "private"));

        // the linked pose follows its image's tag
        assertEquals(2, db.updateImageTag("#cat1", "animals"));
        assertEquals("animals", db.getImageTag("#cat1-pose"));

        // lower positions list first
        db.sort((int) b, 0);
        // b gets position 0 and a gets position 1, so #cat2 lists before #cat1 even though it was
        // inserted later.
        db.sort((int) a, 1);
        // With an empty link argument the pose is left out, which leaves only the two unlinked
        // rows by this user.
        assertEquals(List.of("#cat2", "#cat1"),
                column(db.getAllImagesByUsername("Me", "character", ""), "imageurl"));
        // Passing #cat1 as the third argument returns the rows linked to it, while passing it as
        // the second returns the image itself.
        assertEquals(List.of("#cat1-pose"), column(db.getAllImages("character", "", "#cat1"), "imageurl"));
        assertEquals(List.of("#cat1"), column(db.getAllImages("character", "#cat1", ""), "imageurl"));

        assertEquals(1, db.deleteImage((int) b));
        // After b is deleted, this user still has #cat1 and its pose, so 2 rows go, and the one
        // row by another user goes next.
        assertEquals(2, db.deleteImagesByMe());
        assertEquals(1, db.deleteImagesByOthers());
    }

    @Test
    public void customImageQueries() {
        byte[] px = {9};
        db.insertImage(px, "#a1", "", "custom", "", "Ann", "hats", "");
        db.insertImage(px, "#a2", "", "custom", "", "Ann", "hats", "");
        db.insertImage(px, "#a3", "", "custom", "", "Ann", "favorite", "");
        db.insertImage(px, "#b1", "", "custom", "", "Bob", "cars", "");
        db.insertImage(px, "#m1", "", "custom", "", "Me", "mine", "");

        Cursor authors = db.getAllCustomImageAuthors("custom");
        // Authors are grouped one row per name, and the name "Me" is left out of the list.
        assertEquals(List.of("Ann", "Bob"), column(authors, "username"));
        Cursor counts = db.getAllCustomImageAuthors("custom");
        counts.moveToFirst();
        // A second cursor is needed because column closed the first; the first author has 3
        // images.
        assertEquals(3, counts.getInt(counts.getColumnIndexOrThrow("post_count")));
        counts.close();
        // Only the second author's name contains "o".
        assertEquals(List.of("Bob"), column(db.getSearchedCustomImageAuthors("custom", "o"), "username"));

        // Distinct tags come back in no asserted order, so they are sorted before comparing.
        assertEquals(List.of("favorite", "hats"),
                sorted(column(db.getAllCustomImagesByAuthor("Ann", "custom"), "tag")));
        assertEquals(List.of("hats"), column(db.getSearchedCustomImagesByAuthor("Ann", "custom", "at"), "tag"));
        assertEquals(List.of("#a1", "#a2"),
                column(db.getAllImagesByUsernameAndTag("Ann", "hats", "custom"), "imageurl"));
        assertEquals(List.of("#a3"), column(db.getAllFavoriteImages("custom", ""), "imageurl"));

        assertEquals(List.of("#a1", "#a2", "#a3"), column(db.getSearchedImages("custom", "", "#a"), "imageurl"));
        // Searching by a name returns that author's images, just as "#a" matches the tag prefix
        // above.
        assertEquals(List.of("#b1"), column(db.getSearchedImages("custom", "", "Bob"), "imageurl"));
        assertEquals(2, db.deleteImagesByUsernameAndTag("Ann", "hats"));
        assertEquals(1, db.deleteImagesByUsername("Bob"));
    }

    /**
     * Sorts the list in place in natural order, since the null comparator means natural ordering,
     * and returns the same list.
     */
    private static List<String> sorted(List<String> l) {
        l.sort(null);
        return l;
    }
}
