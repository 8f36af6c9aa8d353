/*
 * Per-provider identity entry held in LookupUser's providerUserInfo list.
 */
package com.velvevio.cacomic.models;

public class ProviderUserInfo {
    public String providerId;
    public String federatedId;
    public String email;
    public String rawId;
}
