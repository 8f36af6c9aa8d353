package com.parse;

/** Parse keeps static state across Robolectric tests: it is dropped after each test. */
public final class ParseTesting {
    public static void destroy() {
        Parse.destroy();
    }
}
