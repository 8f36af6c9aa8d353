/*
 * Typed Parse object for the WallImage class, with accessors over its userFBId, username and image
 * fields; the setters change only the local object until it is saved.
 */
package com.velvevio.cacomic;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

//Image is of type WallImage
@ParseClassName("WallImage")
public class WallImage extends ParseObject {

	public String getUserFBId() {
		return getString("userFBId");
	}

	public void setUserFBId(String userFBId) {
		put("userFBId", userFBId);
	}

	public String getUser() {
		return getString("username");
	}

	public void setUser(String user) {
		put("username", user);
	}

	public ParseFile getImage() {
		return getParseFile("image");
	}

	public void setImage(ParseFile file) {
		put("image", file);
	}

}
