package com.velvevio.cacomic.models;

/**
 * The error object of a Firebase REST error response: {"error": {"code": 400, "message": "..."}}.
 */
public class FBErrorHeader {
    public int code;
    public String message;
}
