package com.velvevio.cacomic.service;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvevio.cacomic.R;
import com.velvevio.cacomic.models.EmailVerificationResponse;
import com.velvevio.cacomic.models.FBSignInResponse;
import com.velvevio.cacomic.models.LookupUserResponse;
import com.velvevio.cacomic.models.RefreshIDTokenResponse;
import com.velvevio.cacomic.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Accounts and user records: Firebase's Identity Toolkit and Secure Token REST APIs, and the
 * users/ and banned-users/ nodes of the Realtime Database. Results arrive on the main thread, in
 * the callback set with setApiCallback or in the one passed to a ...WithCallback method.
 */
public class UserApi {

    /** Every method has an empty default, so a caller overrides only what it waits for. */
    public interface UserApiCallback {
        default void registerCompleted(String error, FBSignInResponse response) {}
        default void loginCompleted(String error, FBSignInResponse response) {}
        default void lookupCompleted(String error, LookupUserResponse response) {}
        default void saveUserCompleted(String error) {}
        default void getUserCompleted(String error, User user) {}
        default void refreshIDTokenCompleted(String error, RefreshIDTokenResponse response) {}
        default void sendEmailVerificationCompleted(String error, EmailVerificationResponse response) {}
        default void unbanUserCompleted(String error) {}
        default void getBannedUsersCompleted(String error, ArrayList<String> bannedUids) {}
    }

    private UserApiCallback callback = new UserApiCallback() {};

    public UserApi() {
    }

    public void setApiCallback(UserApiCallback callback) {
        this.callback = callback;
    }

    private static Map<String, Object> credentials(String email, String password) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("returnSecureToken", true);
        return body;
    }

    public void register(Context context, String email, String password) {
        Rest.json("POST", Rest.auth(context, "accounts:signUp"), credentials(email, password), (error, body) ->
                callback.registerCompleted(error, error == null ? Rest.gson.fromJson(body, FBSignInResponse.class) : null));
    }

    public void login(Context context, String email, String password) {
        Rest.json("POST", Rest.auth(context, "accounts:signInWithPassword"), credentials(email, password), (error, body) ->
                callback.loginCompleted(error, error == null ? Rest.gson.fromJson(body, FBSignInResponse.class) : null));
    }

    public void loginWithFacebook(Context context, String accessToken) {
        signInWithIdp(context, "access_token=" + Rest.enc(accessToken) + "&providerId=facebook.com");
    }

    public void loginWithGoogle(Context context, String idToken) {
        signInWithIdp(context, "id_token=" + Rest.enc(idToken) + "&providerId=google.com");
    }

    /**
     * A first sign-in with a provider creates the account; its user record (named after the
     * provider's display name or email) is written before loginCompleted, which reads it next.
     */
    private void signInWithIdp(Context context, String postBody) {
        Map<String, Object> body = new HashMap<>();
        body.put("postBody", postBody);
        body.put("requestUri", "http://localhost");
        body.put("returnSecureToken", true);
        body.put("returnIdpCredential", true);
        Rest.json("POST", Rest.auth(context, "accounts:signInWithIdp"), body, (error, text) -> {
            if (error != null) {
                callback.loginCompleted(error, null);
                return;
            }
            FBSignInResponse response = Rest.gson.fromJson(text, FBSignInResponse.class);
            JsonObject raw = JsonParser.parseString(text).getAsJsonObject();
            if (!raw.has("isNewUser") || !raw.get("isNewUser").getAsBoolean()) {
                callback.loginCompleted(null, response);
                return;
            }
            User user = new User();
            user.key = response.getLocalId();
            user.email = response.getEmail();
            user.username = raw.has("displayName") ? raw.get("displayName").getAsString() : response.getEmail();
            saveUserWithCallback(context, "users/" + user.key, user, response.getIdToken(), new UserApiCallback() {
                @Override
                public void saveUserCompleted(String saveError) {
                    callback.loginCompleted(saveError, saveError == null ? response : null);
                }
            });
        });
    }

    public void refreshIDTokenWithCallback(Context context, String refreshToken, UserApiCallback cb) {
        String url = context.getString(R.string.firebase_token_url) + "?key=" + context.getString(R.string.firebase_api_key);
        byte[] form = ("grant_type=refresh_token&refresh_token=" + Rest.enc(refreshToken)).getBytes();
        Rest.call("POST", url, Rest.FORM, form, null, (error, body) ->
                cb.refreshIDTokenCompleted(error, error == null ? Rest.gson.fromJson(body, RefreshIDTokenResponse.class) : null));
    }

    public void getUser(Context context, String uid, String idToken) {
        getUserWithCallback(context, uid, idToken, callback);
    }

    /** A uid with no record answers the error "User not found". */
    public void getUserWithCallback(Context context, String uid, String idToken, UserApiCallback cb) {
        Rest.json("GET", Rest.db(context, "users/" + uid, idToken, null), null, (error, body) -> {
            User user = error == null ? Rest.gson.fromJson(body, User.class) : null;
            if (error == null && user == null) error = "User not found";
            cb.getUserCompleted(error, user);
        });
    }

    /** Answers the first user with exactly this name, or a null user when nobody has it. */
    public void getUserByUsername(Context context, String username, String idToken) {
        String query = "orderBy=" + Rest.enc("\"username\"") + "&equalTo=" + Rest.enc(Rest.gson.toJson(username));
        Rest.json("GET", Rest.db(context, "users", idToken, query), null, (error, body) -> {
            User user = null;
            if (error == null) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    user = Rest.gson.fromJson(e.getValue(), User.class);
                    break;
                }
            }
            callback.getUserCompleted(error, user);
        });
    }

    public void lookup(Context context, String idToken) {
        Map<String, Object> body = new HashMap<>();
        body.put("idToken", idToken);
        Rest.json("POST", Rest.auth(context, "accounts:lookup"), body, (error, text) ->
                callback.lookupCompleted(error, error == null ? Rest.gson.fromJson(text, LookupUserResponse.class) : null));
    }

    public void sendEmailVerificationWithCallback(Context context, String idToken, UserApiCallback cb) {
        Map<String, Object> body = new HashMap<>();
        body.put("requestType", "VERIFY_EMAIL");
        body.put("idToken", idToken);
        Rest.json("POST", Rest.auth(context, "accounts:sendOobCode"), body, (error, text) ->
                cb.sendEmailVerificationCompleted(error, error == null ? Rest.gson.fromJson(text, EmailVerificationResponse.class) : null));
    }

    public void saveUser(Context context, User user, String idToken) {
        saveUserWithCallback(context, "users/" + user.key, user, idToken, callback);
    }

    public void updateUser(Context context, String path, User user, String idToken) {
        saveUserWithCallback(context, path, user, idToken, callback);
    }

    public void updateUserWithCallback(Context context, String path, User user, String idToken, UserApiCallback cb) {
        saveUserWithCallback(context, path, user, idToken, cb);
    }

    private void saveUserWithCallback(Context context, String path, User user, String idToken, UserApiCallback cb) {
        Rest.json("PUT", Rest.db(context, path, idToken, null), user, (error, body) -> cb.saveUserCompleted(error));
    }

    public void unbanUserWithCallback(Context context, String uid, String idToken, UserApiCallback cb) {
        Rest.json("DELETE", Rest.db(context, "banned-users/" + uid, idToken, null), null, (error, body) ->
                cb.unbanUserCompleted(error));
    }

    public void getBannedUsersWithCallback(Context context, String idToken, UserApiCallback cb) {
        Rest.json("GET", Rest.db(context, "banned-users", idToken, null), null, (error, body) -> {
            ArrayList<String> uids = new ArrayList<>();
            if (error == null && !body.trim().equals("null")) {
                uids.addAll(JsonParser.parseString(body).getAsJsonObject().keySet());
            }
            cb.getBannedUsersCompleted(error, uids);
        });
    }
}
