/*
 * Holds one font entry: a name, kept without the .ttf suffix by FontListActivity, and an ID string
 * that FontListActivity fills with the file's position in the asset listing.
 */
package com.velvevio.cacomic;

public class MyFont {

	private String fontID;
    private String fontname;

    // constructor
    public MyFont(String fontID, String fontname) {
        this.fontID = fontID;
        this.fontname = fontname;
    }

    // empty constructor
    public MyFont() {

    }

    // getters
    public String getFontID() {
        return this.fontID;
    }

    // setters
    public void setFontID(String fontID) {
        this.fontID = fontID;
    }

    public String getFontname() {
        return this.fontname;
    }

    public void setFontname(String fontname) {
        this.fontname = fontname;
    }
}
