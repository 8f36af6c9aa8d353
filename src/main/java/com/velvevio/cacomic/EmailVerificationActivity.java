/*
 * Shows the address a verification link is sent to, and sends the link through UserApi as soon as
 * the screen opens. The sign-in token, address and time of the last send come from the "config"
 * preferences. A successful send stores the time and hides the resend button. Resend is refused
 * until more than five minutes have passed since the stored send time.
 */
package com.velvevio.cacomic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.velvevio.cacomic.models.EmailVerificationResponse;
import com.velvevio.cacomic.models.User;
import com.velvevio.cacomic.service.UserApi;

import java.util.Calendar;

public class EmailVerificationActivity extends AppCompatActivity {

    UserApi userApi;
    TextView lblVerificationMessage;
    Button btnContinue;
    LinearLayout btnResendEmail;

    String currentUid;
    String currentDisplayName;
    String idToken;
    String email;
    /**
     * Minutes since the epoch at the last successful send, read once in onCreate. 0 when none is
     * stored, so the first resend check passes.
     */
    long emailSentTime;
    User currentUser;

    private SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        currentUid = sharedPreferences.getString("localId",null);
        currentDisplayName = sharedPreferences.getString("username",null);
        idToken = sharedPreferences.getString("idToken",null);
        email = sharedPreferences.getString("email",null);
        emailSentTime = sharedPreferences.getLong("emailSentTime", 0);
        String userJson = sharedPreferences.getString("userJson",null);
        Gson gson = new Gson();
        // Gson returns null for a null string, so currentUser is null when no user JSON is stored.
        currentUser = gson.fromJson(userJson, User.class);

        lblVerificationMessage = findViewById(R.id.lblVerificationMessage);
        lblVerificationMessage.setText("We sent a verification link to " + email);
        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnResendEmail = findViewById(R.id.btnResendEmail);
        btnResendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whole minutes since the epoch, the same unit as emailSentTime. Example: sent at
                // minute 1000, a tap at minute 1005 gives 5 and is refused, and one at 1006 sends
                // again.
                long nowInMinutes = Calendar.getInstance().getTimeInMillis()/60000;

                if ((nowInMinutes - emailSentTime) > 5) {
                    sendEmail();
                } else {
                    Toast.makeText(EmailVerificationActivity.this, "Please wait for 5 minutes before requesting another link", Toast.LENGTH_LONG).show();
                }
            }
        });

        userApi = new UserApi();

        // Runs on every onCreate, so each new instance of this screen sends a link without waiting
        // for the five-minute limit.
        sendEmail();
    }

    private void sendEmail() {
        userApi.sendEmailVerificationWithCallback(this, idToken, new UserApi.UserApiCallback() {
            @Override
            public void sendEmailVerificationCompleted(String error, EmailVerificationResponse emailVerificationResponse) {
                // A non-null error means the send failed; the stored time is left as it was, so
                // the button still shows and the limit is unchanged.
                if (error != null) {
                    Toast.makeText(EmailVerificationActivity.this.getApplicationContext(),"Error sending email: " + error,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(EmailVerificationActivity.this.getApplicationContext(),"Email sent successfully",
                            Toast.LENGTH_LONG).show();
                    long nowInMinutes = Calendar.getInstance().getTimeInMillis()/60000;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The preference is updated but the emailSentTime field is not. The button is
                    // hidden below, so this instance can't use the field again.
                    editor.putLong("emailSentTime", nowInMinutes);
                    editor.apply();

                    btnResendEmail.setVisibility(View.GONE);
                }
            }
        });
    }
}
