/*
 * Holds token response fields; expires_in is kept as a String, not a number.
 */
package com.velvevio.cacomic.models;

public class OAuth2Response {
    public String access_token;
    public String expires_in;
    public String token_type;
}
