package com.velvevio.cacomic;

import com.google.gson.JsonElement;

import java.io.File;

/**
 * Test support for the Parse screens: starts the Parse stand-in (stubs/parse/server.sh) once for
 * the test run and stops it when the run ends; reads and writes its data over its REST API.
 */
final class ParseCloud {
    static final String URL = "http://127.0.0.1:1337/parse/";
    private static boolean started;

    static synchronized void start() {
        if (started) return;
        run("start");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> run("stop")));
        started = true;
    }

    private static void run(String command) {
        try {
            // not the JVM's own streams: surefire talks to this JVM through them
            Process p = new ProcessBuilder("bash", new File("stubs/parse/server.sh").getAbsolutePath(), command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/parse-server.log"))).start();
            if (p.waitFor() != 0) throw new IllegalStateException("server.sh " + command + " failed: see target/parse-server.log");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A REST call with the master key (the test's own access, not the app's). */
    static JsonElement rest(String method, String path, String body) {
        return Cloud.request(method, URL + path, body, "X-Parse-Application-Id", "cacomic",
                "X-Parse-Master-Key", "cacomic-local-master-key", "Content-Type", "application/json");
    }

    /** A comic of another user, as the composer saves them. */
    static String comic(String title, String author, int likes) {
        String body = "{\"title\":\"" + title + "\",\"author\":\"" + author + "\",\"likes\":" + likes
                + ",\"frames\":\"[[{\\\"type\\\":9,\\\"drawable\\\":\\\"back7\\\",\\\"x\\\":0,\\\"y\\\":0,\\\"direction\\\":1,"
                + "\\\"text\\\":\\\"\\\",\\\"font\\\":\\\"\\\",\\\"size\\\":0,\\\"rotate\\\":0,\\\"resize\\\":100,\\\"matrix\\\":\\\"\\\"}]]\"}";
        return rest("POST", "classes/Comic8", body).getAsJsonObject().get("objectId").getAsString();
    }
}
