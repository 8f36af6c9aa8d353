package com.velvevio.cacomic.models;

/**
 * Holds one field, name; any other response keys are not kept.
 */
public class FBKey {
    public String name;

    // Only the name of the Firebase key
}
