/*
 * Registers a new account from an email, a password and a display name. A valid click calls
 * UserApi.register. registerCompleted then builds a User keyed by the returned localId and saves
 * it with the returned idToken. saveUserCompleted stores the display name in the "config"
 * preferences and opens the login screen. One progress dialog stays shown from the click until
 * either step fails or the save finishes.
 */
package com.velvevio.cacomic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvevio.cacomic.models.FBSignInResponse;
import com.velvevio.cacomic.models.LookupUserResponse;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.UserApi;

public class RegisterActivity extends AppCompatActivity implements UserApi.UserApiCallback {
    private static final String TAG = "RegisterActivity";
    EditText txtEmail;
    EditText txtPassword;
    EditText txtDisplayName;

    ProgressDialog dialog;

    Button btnRegister;
    SharedPreferences sharedPreferences;
    UserApi userApi;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);

        userApi = new UserApi();
        // Routes the register and save results back to this activity's callbacks.
        userApi.setApiCallback(this);

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        txtDisplayName = findViewById(R.id.txtDisplayName);
        btnRegister = findViewById(R.id.btnRegister);
        dialog = new ProgressDialog(RegisterActivity.this);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure. The email test only looks for
                // "@" and ".", so "a@b" is rejected while "a.b@c" passes. The password and the
                // display name need only be non-empty.
                if (txtEmail.getText().toString().isEmpty() || !txtEmail.getText().toString().contains("@") || !txtEmail.getText().toString().contains(".")) {
                    Toast.makeText(RegisterActivity.this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
                } else if (txtPassword.getText().toString().isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "Please enter a password", Toast.LENGTH_SHORT).show();
                } else if (txtDisplayName.getText().toString().isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "Please enter a display name", Toast.LENGTH_SHORT).show();
                } else {
                    dialog.setMessage("Registering...");
                    dialog.show();
                    userApi.register(RegisterActivity.this, txtEmail.getText().toString(), txtPassword.getText().toString());
                }
            }
        });
    }

    @Override
    public void registerCompleted(String errorMessage, FBSignInResponse responseBody) {

        if (errorMessage == null) {
            User user = new User();
            user.username = txtDisplayName.getText().toString();
            user.email = responseBody.getEmail();
            user.key = responseBody.getLocalId();
            // The new token authorizes the first write of the profile.
            userApi.saveUser(RegisterActivity.this, user, responseBody.getIdToken());
        } else {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), "Error: " + errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void loginCompleted(String errorMessage, FBSignInResponse responseBody) {

    }

    @Override
    public void lookupCompleted(String errorMessage, LookupUserResponse responseBody) {

    }

    @Override
    public void saveUserCompleted(String message) {
        dialog.dismiss();
        if (message == null) {
            Toast.makeText(getApplicationContext(), "Registered successfully", Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("username", txtDisplayName.getText().toString());
            editor.apply();
            // No finish() follows, so this screen stays on the back stack under the login screen.
            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
        } else {
            Toast.makeText(getApplicationContext(), "Error: " + message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void getUserCompleted(String errorMessage, User user) {

    }
}
