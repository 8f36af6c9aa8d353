package com.velvevio.cacomic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvevio.cacomic.models.Post;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import cacomic.firebase.FirebaseStandIn;

/**
 * Test support: the Firebase stand-in on the port the app's settings name, accounts and posts on
 * it, and waiting for the app's answers on the main thread.
 */
final class Cloud {
    static final String BASE = "http://127.0.0.1:9400";
    static final String PASSWORD = "secret1";
    static final String MODERATOR = "moderator-0000000000000000001";
    private static int counter;

    static final class Account {
        String email, uid, idToken, name;
    }

    static void start() {
        try {
            new FirebaseStandIn(9400);
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this JVM
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until done, for at most 20 s. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JsonElement http(String method, String path, String body) {
        return request(method, BASE + path, body);
    }

    /** An HTTP call with its JSON answer (null for another answer); headers come as name, value pairs. */
    static JsonElement request(String method, String url, String body, String... headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method.equals("PATCH") ? "POST" : method);
            if (method.equals("PATCH")) c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            String text = bytes.toString(StandardCharsets.UTF_8);
            try {
                return JsonParser.parseString(text);
            } catch (RuntimeException notJson) {
                return null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonElement db(String method, String path, String idToken, String body) {
        return http(method, "/db/" + path + ".json?auth=" + idToken, body);
    }

    /** A verified account with its user record. */
    static Account account(String name) {
        return account(name, name.toLowerCase() + (++counter) + "." + System.nanoTime() + "@mail.example", null, true);
    }

    static Account account(String name, String email, String uid, boolean verified) {
        JsonObject in = new JsonObject();
        in.addProperty("email", email);
        in.addProperty("password", PASSWORD);
        if (uid != null) in.addProperty("localId", uid);
        JsonObject r = http("POST", "/identitytoolkit/v1/accounts:signUp?key=" + FirebaseStandIn.API_KEY, in.toString())
                .getAsJsonObject();
        if (r.has("error")) {
            r = http("POST", "/identitytoolkit/v1/accounts:signInWithPassword?key=" + FirebaseStandIn.API_KEY, in.toString())
                    .getAsJsonObject();
        }
        Account a = new Account();
        a.email = email;
        a.name = name;
        a.uid = r.get("localId").getAsString();
        a.idToken = r.get("idToken").getAsString();
        if (verified) openVerificationLinkAfterSending(email);
        JsonObject user = new JsonObject();
        user.addProperty("key", a.uid);
        user.addProperty("username", name);
        user.addProperty("email", email);
        if (db("GET", "users/" + a.uid, a.idToken, null).isJsonNull()) db("PUT", "users/" + a.uid, a.idToken, user.toString());
        return a;
    }

    /** Sends the verification mail of an account and opens its link. */
    static void openVerificationLinkAfterSending(String email) {
        JsonObject in = new JsonObject();
        in.addProperty("email", email);
        in.addProperty("password", PASSWORD);
        String idToken = http("POST", "/identitytoolkit/v1/accounts:signInWithPassword?key=" + FirebaseStandIn.API_KEY,
                in.toString()).getAsJsonObject().get("idToken").getAsString();
        JsonObject send = new JsonObject();
        send.addProperty("requestType", "VERIFY_EMAIL");
        send.addProperty("idToken", idToken);
        http("POST", "/identitytoolkit/v1/accounts:sendOobCode?key=" + FirebaseStandIn.API_KEY, send.toString());
        openVerificationLink(email);
    }

    static void openVerificationLink(String email) {
        String link = http("GET", "/emulator/mailbox?email=" + email, null).getAsJsonObject().get("oobLink").getAsString();
        http("GET", link.substring(BASE.length()), null);
    }

    /** The action view of a menu item, from the menu the activity makes for its action bar. */
    static View actionView(AppCompatActivity a, int item) {
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        return m.findItem(item).getActionView();
    }

    /** Logs in through LoginActivity, which stores the session the other screens read. */
    static LoginActivity logIn(Account a) {
        // a fresh start: no session saved by an earlier login
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", 0).edit().clear().commit();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // started activities are recorded app-wide: drop the earlier ones
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.txtEmail.setText(a.email);
        login.txtPassword.setText(PASSWORD);
        login.btnLogin.performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** A small real PNG, as a picked photo would be. */
    static byte[] png() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A published comic of author: comics-header, user-comics and comics-body, as the composer writes them. */
    static String publish(Account author, String title, String hashtag) {
        Post p = new Post(author.uid, author.name, hashtag, title, "[[]]", 1f, null, null, 300, 270, 1, 1);
        String key = db("POST", "comics-header", author.idToken, p.toJSON().toString()).getAsJsonObject().get("name").getAsString();
        db("PUT", "user-comics/" + author.uid + "/" + key, author.idToken, p.toJSON().toString());
        db("PUT", "comics-body/" + key, author.idToken, p.toJSONBody().toString());
        return key;
    }
}
