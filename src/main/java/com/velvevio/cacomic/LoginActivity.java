/*
 * Runs sign-in. onCreate first calls doLogin, which opens Welcome at once when the saved token is
 * still fresh, or refreshes it otherwise. The login button, or a Facebook or Google token returned
 * from FBLoginActivity, hands credentials to UserApi. This activity is the UserApi callback, so
 * answers arrive in methods here that save results to the "config" preferences and start the next
 * call. loginCompleted saves the tokens and fetches the user, getUserCompleted stores the user as
 * JSON and looks up the account, and lookupCompleted records whether the email is verified. It
 * then opens Welcome or EmailVerificationActivity, sending a new verification email only when more
 * than five minutes have passed since the last recorded send.
 */
package com.velvevio.cacomic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.velvevio.cacomic.models.EmailVerificationResponse;
import com.velvevio.cacomic.models.FBSignInResponse;
import com.velvevio.cacomic.models.LookupUserResponse;
import com.velvevio.cacomic.models.RefreshIDTokenResponse;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.UserApi;

import java.util.Calendar;

public class LoginActivity extends AppCompatActivity implements UserApi.UserApiCallback {

    private static final String TAG = "LoginActivity";
    /**
     * One request code serves both provider buttons; onActivityResult tells them apart by the
     * returned "providerId" extra.
     */
    private static final int REQUEST_CODE = 101;

    EditText txtEmail;
    EditText txtPassword;
    Button btnLogin;
    Button btnRegister;

    Button btnWorkOffline;
    LinearLayout btnFacebookLogin;
    LinearLayout btnGoogleLogin;

    SharedPreferences sharedPreferences;

    ProgressDialog dialog;
    UserApi userApi;
    String idToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userApi = new UserApi();
        // Registers this activity as the UserApi callback, so that answers to login, getUser and
        // lookup can reach the overridden methods below. The refresh and verification-email calls
        // pass their own callback objects instead.
        userApi.setApiCallback(this);
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);

        btnLogin = findViewById(R.id.btnLogin);
        btnRegister = findViewById(R.id.btnRegister);

        btnWorkOffline = findViewById(R.id.btnWorkOffline);
        btnFacebookLogin = findViewById(R.id.btnFacebookLogin);
        btnGoogleLogin = findViewById(R.id.btnGoogleLogin);

        dialog = new ProgressDialog(this);
        // Both provider buttons start hidden. doLogin shows the Google one unless it leaves early
        // for Welcome, and the Facebook one stays hidden.
        btnGoogleLogin.setVisibility(View.GONE);
        btnFacebookLogin.setVisibility(View.GONE);

        // Runs before the listeners are attached, and may start Welcome at once when a saved
        // session is still valid.
        doLogin();

        btnWorkOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen without signing in or saving anything.
                Intent intent = new Intent(LoginActivity.this, NewMainActivity.class);
                startActivity(intent);
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a rough shape check: the text must be non-empty and contain both "@" and
                // ".". For example, "a@b" is rejected and "a.b@c" is accepted.
                if (txtEmail.getText().toString().isEmpty() ||
                        !txtEmail.getText().toString().contains("@") ||
                        !txtEmail.getText().toString().contains(".")) {
                    Toast.makeText(LoginActivity.this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (txtPassword.getText().toString().isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Please enter a password", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Save email address to shared preferences
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saved under "txtEmail" so that doLogin can put it back into the field on the
                // next start.
                editor.putString("txtEmail", txtEmail.getText().toString());
                editor.apply();

                dialog.setMessage("Logging in...");
                dialog.show();

                userApi.login(LoginActivity.this, txtEmail.getText().toString(), txtPassword.getText().toString());
            }
        });

        btnFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FBLoginActivity.class);
                intent.putExtra("providerId", "facebook.com");
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        btnGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FBLoginActivity.class);
                intent.putExtra("providerId", "google.com");
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

    }

    /**
     * Quick sign-in from saved preferences. It goes on only when idToken, username and providerId
     * are all saved and emailVerified is true; otherwise it just fills the email field and shows
     * the Google button.
     */
    private void doLogin() {

        idToken = sharedPreferences.getString("idToken", null);
        String displayName = sharedPreferences.getString("username", null);
        String providerId = sharedPreferences.getString("providerId", null);
        Boolean emailVerified = sharedPreferences.getBoolean("emailVerified", false);
        String refreshToken = sharedPreferences.getString("refreshToken", null);
        String txtEmail = sharedPreferences.getString("txtEmail", null);

        this.txtEmail.setText(txtEmail);

        if (idToken != null && displayName != null && providerId != null && emailVerified) {

            int expiresIn = sharedPreferences.getInt("expiresIn", 0);
            long iat = sharedPreferences.getLong("iat", 0);
            long currentTimeStamp = Calendar.getInstance().getTimeInMillis();

            // Elapsed milliseconds are divided by 1000 and compared with expiresIn as seconds.
            // Example: iat 1,800,000 ms ago with expiresIn 3600 gives 1800 <= 3600, so Welcome
            // opens without any request. Math.abs counts a clock set backwards as elapsed time
            // too.
            if ((Math.abs(currentTimeStamp - iat) / 1000) <= expiresIn) {
                startActivity(new Intent(this, Welcome.class));
                return;
            }

            // refresh token
            userApi.refreshIDTokenWithCallback(this, refreshToken, new UserApi.UserApiCallback() {
                @Override
                public void refreshIDTokenCompleted(String error, RefreshIDTokenResponse response) {

                    if (error != null) {
                        Toast.makeText(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("idToken", response.getIdToken());
                    edit.putString("refreshToken", response.getRefreshToken());
                    // expiresIn arrives as a string and is stored as an int; parseInt throws if it
                    // is not a decimal number.
                    edit.putInt("expiresIn", Integer.parseInt(response.getExpiresIn()));
                    edit.putLong("iat", Calendar.getInstance().getTimeInMillis());
                    edit.apply();

                    Intent intent = new Intent(LoginActivity.this, Welcome.class);
                    startActivity(intent);
                }
            });
        }

        btnGoogleLogin.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // data is read only for this activity's own request code and a RESULT_OK result.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String providerId = data.getStringExtra("providerId");

            if (providerId.equals("facebook.com")) {
                String accessToken = data.getStringExtra("access_token");
                // Sign in with facebook
                userApi.loginWithFacebook(this, accessToken);
            }
            else if (providerId.equals("google.com")) {
                // This local idToken is the provider's token from FBLoginActivity and hides the
                // field of the same name.
                String idToken = data.getStringExtra("id_token");
                // Sign in with google
                userApi.loginWithGoogle(this, idToken);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty: this screen makes no register call itself, and the register button only opens
     * RegisterActivity.
     */
    @Override
    public void registerCompleted(String error, FBSignInResponse signInResponse) {

    }

    @Override
    public void loginCompleted(String error, FBSignInResponse signInResponse) {

        // On success, every value doLogin later needs is saved here except username and
        // emailVerified, which the next steps add. The dialog stays up for getUser.
        if (error == null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Also kept in the field, because getUserCompleted and lookupCompleted pass this token
            // on to the next calls.
            idToken = signInResponse.getIdToken();
            edit.putString("idToken", signInResponse.getIdToken());
            edit.putString("email", signInResponse.getEmail());
            edit.putString("refreshToken", signInResponse.getRefreshToken());
            edit.putInt("expiresIn", Integer.parseInt(signInResponse.getExpiresIn()));
            edit.putString("localId", signInResponse.getLocalId());
            edit.putString("providerId", signInResponse.getProviderId());

            // iat is the local clock in milliseconds at the moment of the answer; doLogin measures
            // the token's age from it.
            long iat = Calendar.getInstance().getTimeInMillis();
            edit.putLong("iat", iat);

            edit.apply();

            userApi.getUser(this, signInResponse.getLocalId(), signInResponse.getIdToken());  // Get User
        }
        else {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void saveUserCompleted(String error) {

    }

    @Override
    public void getUserCompleted(String error, User user) {

        if (error == null) {
            Gson gson = new Gson();
            // The whole user is stored as JSON, which FollowingFragment reads back.
            // lookupCompleted also rebuilds it from here to add key and email.
            String userJson = gson.toJson(user);

            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("username", user.username);
            edit.putString("userJson", userJson);
            // Provisional, so that a lookup that never answers leaves the account unverified;
            // lookupCompleted overwrites it with the server's verified flag.
            edit.putBoolean("emailVerified", false);
            edit.apply();

            userApi.lookup(this, idToken);

        }
        else {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void lookupCompleted(String error, LookupUserResponse lookupUserResponse) {

        // Dismissed first, since this is the last step of the chain whatever the outcome.
        dialog.dismiss();

        if (error == null) {

            Gson gson = new Gson();
            User tempUser = gson.fromJson(sharedPreferences.getString("userJson", null), User.class);
            // Only the first entry of the lookup answer is read.
            tempUser.key = lookupUserResponse.users.get(0).localId;
            tempUser.email = lookupUserResponse.users.get(0).email;

            String userJson = gson.toJson(tempUser);

            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("userJson", userJson);
            edit.putBoolean("emailVerified", lookupUserResponse.users.get(0).emailVerified);
            edit.apply();

            if (!lookupUserResponse.users.get(0).emailVerified) {

                long emailSentTime = sharedPreferences.getLong("emailSentTime", 0);
                // current time in minutes
                long currentTime = Calendar.getInstance().getTimeInMillis() / 60000;

                // emailSentTime is stored in whole minutes, and its default of 0 means the first
                // check always sends. Example: a send recorded at minute 1000 and a current minute
                // of 1004 give 4, not more than 5, so no new email goes out and the verification
                // screen opens directly.
                if ((currentTime - emailSentTime) > 5l) {
                    userApi.sendEmailVerificationWithCallback(this, idToken, new UserApi.UserApiCallback() {
                        @Override
                        public void sendEmailVerificationCompleted(String error, EmailVerificationResponse response) {

                            if (error != null) {
                                Toast.makeText(getApplicationContext(), "Error sending verification email: " + error, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // edit is the editor from the enclosing method, used again after its
                            // first apply. The send time is recorded only when the email went out,
                            // so after a failed send the next login tries again.
                            edit.putLong("emailSentTime", currentTime);
                            edit.apply();

                            Intent intent = new Intent(LoginActivity.this, EmailVerificationActivity.class);
                            intent.putExtra("email", lookupUserResponse.users.get(0).email);
                            startActivity(intent);
                        }
                    });
                }
                else {
                    Intent intent = new Intent(this, EmailVerificationActivity.class);
                    intent.putExtra("email", lookupUserResponse.users.get(0).email);
                    startActivity(intent);
                }
            }
            else {
                // Verified accounts go straight on, and doLogin will find emailVerified true on
                // the next start.
                startActivity(new Intent(this, Welcome.class));
            }
        }
        else {
            Toast.makeText(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG).show();
        }
    } // lookupCompleted
}
