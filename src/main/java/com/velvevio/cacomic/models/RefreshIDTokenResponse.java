/*
 * Gson fills this from the refresh answer. The annotations map the answer's snake_case names onto
 * the camelCase fields, and expiresIn stays the text the service sends.
 */
package com.velvevio.cacomic.models;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of the Secure Token API's refresh call.
 */
public class RefreshIDTokenResponse {
    @SerializedName("id_token")
    private String idToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private String expiresIn;

    public String getIdToken() {
        return idToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }
}
