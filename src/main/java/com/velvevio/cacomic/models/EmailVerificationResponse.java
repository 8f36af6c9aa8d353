package com.velvevio.cacomic.models;

/**
 * Holds only the email field; any other response fields are not kept.
 */
public class EmailVerificationResponse {
    public String email;

    // Not a full email verification POJO, just the email
}
