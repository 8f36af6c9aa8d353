package com.velvevio.cacomic.models;

/**
 * The answer of the sign-up and sign-in calls of the Identity Toolkit REST API.
 */
public class FBSignInResponse {
    private String idToken;
    private String email;
    private String refreshToken;
    private String expiresIn;
    private String localId;
    private String providerId;

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getLocalId() {
        return localId;
    }

    /**
     * Email and password sign-ins carry no providerId in the answer; they are "password".
     */
    public String getProviderId() {
        return providerId != null ? providerId : "password";
    }
}
