/*
 * Wraps a single error header object behind a getter and setter.
 */
package com.velvevio.cacomic.models;

public class FBError{
    private FBErrorHeader error;

    public FBErrorHeader getError() {
        return error;
    }

    public void setError(FBErrorHeader error) {
        this.error = error;
    }
}
