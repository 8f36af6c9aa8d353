/*
 * Response wrapper pairing a kind string with a list of users.
 */
package com.velvevio.cacomic.models;

import java.util.ArrayList;

public class LookupUserResponse {
    public String kind;
    public ArrayList<LookupUser> users;
}
