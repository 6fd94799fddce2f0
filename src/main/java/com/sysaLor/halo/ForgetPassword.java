/*
 * Password-reset screen: the user types an email address, which is checked locally and then posted
 * to the reset endpoint through SessionAwareTask, with the outcome arriving in onResult. The
 * address travels between this screen and the sign-in flow in the static HaloUtils.sharedInstance
 * Tag, which fills the field when the screen opens and is updated when the user returns to sign
 * in. A static instance reference set in onCreate lets other code reach the current screen through
 * getInstance.
 */
package com.sysaLor.halo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sysaLor.halo.model.Tag;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.util.HaloUtils;

import java.util.HashMap;

public class ForgetPassword extends AppCompatActivity implements View.OnClickListener, ResponseListener {

    private HaloUtils uiHelper;
    TextView signInButton;
    TextView sendButton;
    EditText emailInput;
    Tag userSession = null;
    ResponseListener responseListener;
    /**
     * Holds the most recently created screen; it is set in onCreate and is not cleared here.
     */
    protected static ForgetPassword instance = null;

    public static ForgetPassword getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new HaloUtils(this);
        uiHelper.init(this);
        uiHelper.initLanguage();
        setContentView(R.layout.forget_password);
        instance = this;
        responseListener = this;
        sendButton = (TextView) findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        emailInput = (EditText) findViewById(R.id.email_address);
        // Tints the field's background white; SRC_ATOP keeps the drawable's shape and changes only
        // its color.
        emailInput.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        signInButton = (TextView) findViewById(R.id.sign_in);
        SpannableString content = new SpannableString(getResources().getString(R.string.sign_in_));
        // Underlines the whole sign-in label, from index 0 to its length, so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        signInButton.setText(content);
        signInButton.setOnClickListener(this);

        // Reuses the shared Tag when one exists and fills the field with its text; otherwise a
        // fresh Tag is used, and it is published only when the user goes back to sign in.
        if (HaloUtils.sharedInstance != null) {
            userSession = HaloUtils.sharedInstance;
            emailInput.setText(userSession.getText());
        } else
            userSession = new Tag();
    }

    @Override
    public void onClick(View v) {
        if (v == signInButton) {
            // Saves the typed address for the sign-in screen and returns RESULT_OK with an empty
            // Intent.
            userSession.setText(emailInput.getText().toString());
            HaloUtils.sharedInstance = userSession;
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (v == sendButton) {
            // The blank check uses the untrimmed text, while the format check and the request use
            // the trimmed address.
            if (emailInput.getText().toString().length() <= 0) {
                uiHelper.showOptionalDialog(getResources().getString(R.string.email_blank), ForgetPassword.this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else if (!HaloUtils.isValidEmail(emailInput.getText().toString().trim())) {
                uiHelper.showOptionalDialog(getResources().getString(R.string.error_enter_valid_email), ForgetPassword.this, getResources().getString(R.string.please_try_again), getResources().getString(R.string.ok), null, null);
            } else
                sendResetRequest();
        }
    }

    public void sendResetRequest() {
        if (uiHelper.isNetworkAvailable()) {
            HashMap<String, Object> parameters = new HashMap<>();
            // The only body field is the trimmed email; the header below marks the body as JSON.
            parameters.put("email", emailInput.getText().toString().trim());

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // The listener passed is this screen, so the server's answer comes back to onResult.
            SessionAwareTask emailVerificationTask = new SessionAwareTask(this,
                    responseListener, "https://backend.example/api/password-reset", "forget_password", parameters, headers, true);
            emailVerificationTask.execute(new String[0]);
        } else
            uiHelper.showNoInternetDialog(this);
    }

    @Override
    public void onResult(String successMsg, String errorMsg, int statusCode) {
        // A 200 shows a confirmation whose OK button opens LoginActivity and closes this screen;
        // 404 means the address is not registered; any other code goes to the shared error dialog.
        if (statusCode == 200) {
            uiHelper.showOptionalDialog(getResources().getString(R.string.email_sent_successfully), ForgetPassword.this, getResources().getString(R.string.title_email_sent), getResources().getString(R.string.ok), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.cancel();
                                Intent signInActivity = new Intent(ForgetPassword.this, LoginActivity.class);
                                startActivity(signInActivity);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else if(statusCode==404){
            uiHelper.showOptionalDialog(getResources().getString(R.string.error_enter_registered_email),ForgetPassword.this,getResources().getString(R.string.please_try_again),getResources().getString(R.string.ok),null,null);
        } else
            uiHelper.showErrorDialog(statusCode, ForgetPassword.this);
    }
}
