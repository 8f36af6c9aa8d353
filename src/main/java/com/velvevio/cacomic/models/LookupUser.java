/*
 * Plain data holder for one user record, including a list of provider entries; its fields are
 * public and carry no logic.
 */
package com.velvevio.cacomic.models;

import java.util.ArrayList;

public class LookupUser {
    public String localId;
    public String email;
    public long passwordUpdatedAt;
    public boolean emailVerified;
    public ArrayList<ProviderUserInfo> providerUserInfo;
    public String passwordHash;
    public String validSince;
    public String lastLoginAt;
    public String lastRefreshAt;
    public String createdAt;
}
