/*
 * Signs a user in against the web service and routes them onward. A login click posts the typed
 * email and password. A reply with an auth token stores the token, then either opens
 * PaymentInformationActivity when the account has no card on file, or saves the user's details and
 * opens HomeActivity. When the payment screen returns RESULT_SUBSCRIPTION_DONE, onActivityResult
 * saves the details held in the username, email, endDate and userId fields and opens HomeActivity.
 * The payment screen can also be opened straight from onCreate through an extra, and a separate
 * button asks the service to reset the password for the typed email.
 */
package com.solnolio.blerelay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solnolio.blerelay.R;
import com.solnolio.blerelay.utils.AppPreferences;
import com.solnolio.blerelay.utils.Webservice;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
    private final String TAG = "LoginActivity";
    private final String kMessage = "message";
    /**
     * Key whose presence in a login reply marks success; the same key is read to get the token.
     */
    public static final String kAuthToken = "auth_token";
    /**
     * Request code used every time PaymentInformationActivity is opened, from onCreate and from
     * the login reply alike; onActivityResult matches on the result code, not on this.
     */
    public static final int SUBSCRIPTION_REQUEST_CODE = 7834;
    /**
     * Only this result code from the payment screen leads on to HomeActivity in onActivityResult.
     */
    public static final int RESULT_SUBSCRIPTION_DONE = 144;

    private EditText etUsername;
    private EditText etPassword;
    private Button btLogIn;
    private Button btCreateAccount;
    private Button btForgotPassword;
    private RelativeLayout rlLoadingScreen;

    /**
     * Created in onCreate after setActions, which works because the listeners only read it when a
     * button is clicked.
     */
    private Webservice webservice;

    private AppPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViews();
        setActions();

        // Initialize webservice and preferences
        webservice = new Webservice(this);
        preferences = new AppPreferences(this);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The extra must be present and true; a missing key or false keeps the login form showing.
        // No login has happened yet on this path, so the user fields below stay unset.
        if(bundle != null && bundle.get("shouldStartPaymentActivity") != null && bundle.getBoolean("shouldStartPaymentActivity")){
            Intent paymentActivityintent = new Intent(this, PaymentInformationActivity.class);
            // Tells the payment screen it is being shown as part of sign-in; unlike the login
            // path, no email is passed here.
            paymentActivityintent.putExtra("is_inserting_payment_information_after_login",true);
            startActivityForResult(paymentActivityintent, SUBSCRIPTION_REQUEST_CODE);
        }
    }

    /**
     * Filled from a successful login reply and kept until the payment screen returns, so
     * onActivityResult can save them then; email stays null until such a reply arrives.
     */
    private String username, email, endDate;
    private int userId;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code leaves this screen as it is, with nothing saved and the overlay
        // unchanged.
        if(resultCode == RESULT_SUBSCRIPTION_DONE) {
            rlLoadingScreen.setVisibility(View.VISIBLE);

            // Only a login on this screen fills these; otherwise the stored user stays.
            if (email != null) {
                // The typed text is written first and then replaced by the server's email three
                // lines down, so the stored email is the one from the reply.
                preferences.setUserEmail(etUsername.getText().toString());
                preferences.setLastUserPass(etPassword.getText().toString());
                preferences.setUserName(username);
                preferences.setUserEmail(email);
                preferences.setUserEndDate(endDate);
                preferences.setUserId(userId);
            }

            // onActivityResult already runs on the main thread, so this runnable runs straight
            // away.
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    LoginActivity.this.startActivity(intent);

                    // Finishing removes the login screen, so Back from the home screen does not
                    // return to the form.
                    LoginActivity.this.finish();
                }
            });
        }
    }

    private void findViews()
    {
        etUsername = (EditText)findViewById(R.id.login_et_username);
        etPassword = (EditText)findViewById(R.id.login_et_password);
        btLogIn = (Button)findViewById(R.id.login_bt_log_in);
        btCreateAccount = (Button)findViewById(R.id.login_bt_create_account);
        btForgotPassword = (Button)findViewById(R.id.login_bt_forgot_password);
        rlLoadingScreen = (RelativeLayout)findViewById(R.id.login_loading_screen);
    }

    private void setActions()
    {
        // Login button click listener
        btLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject();
                    // Both fields go in as typed, with no check for empty input; the service's
                    // reply decides whether the login succeeds.
                    jsonObject.put("email", etUsername.getText());
                    jsonObject.put("password", etPassword.getText());

                    // Shown only after the body is built, so a JSONException from put leaves the
                    // form usable without an overlay.
                    rlLoadingScreen.setVisibility(View.VISIBLE);

                    webservice.login(jsonObject.toString(), new Callback()
                    {
                        @Override
                        public void onFailure(Call call, final IOException e)
                        {
                            // OkHttp calls back off the main thread, so toasts and view changes
                            // happen only inside runOnUiThread.
                            LoginActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                                    rlLoadingScreen.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException
                        {
                            // The body is read here, off the UI thread, since string() performs
                            // the I/O; the runnable only parses the text.
                            final String responseString = response.body().string();
                            Log.d(TAG, "Response received");

                            // Run this on UI thread to be able to show dialogs/alerts and update views
                            LoginActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        JSONObject responseJsonObject = new JSONObject(responseString);

                                        // A reply without the token counts as a failed login; its
                                        // "message" text is shown when present, otherwise a
                                        // generic one.
                                        if (!responseJsonObject.has(kAuthToken))
                                        {
                                            rlLoadingScreen.setVisibility(View.GONE);

                                            String message = responseJsonObject.optString(kMessage, "Something went wrong.");
                                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                        // If the user is logged in fine, then there should be an authToken
                                        else if (responseJsonObject.has(kAuthToken))
                                        {
                                            String authToken = responseJsonObject.getString(kAuthToken);

                                            // Each of the lookups below throws when its key is
                                            // missing, which drops into the catch and hides the
                                            // overlay.
                                            JSONObject userJson = responseJsonObject.getJSONObject("user");
                                            
                                            rlLoadingScreen.setVisibility(View.GONE);


                                            username = userJson.getString("name");
                                            email = userJson.getString("email");
                                            endDate = userJson.getString("end_date");
                                            userId = userJson.getInt("id");

                                            // The token is stored before the card check, so both
                                            // the payment path and the direct path to home keep
                                            // it.
                                            preferences.setAuthToken(authToken);
                                            String last4 = userJson.getString("card_last4");
                                            // An empty value or the literal text "null" or
                                            // "<null>" counts as no card on file.
                                            if(last4 == null || last4.equals("") || last4.equals("<null>") || last4.equals("null")){
                                                // The user details are not saved on this path; they
                                                // wait in the fields until onActivityResult sees
                                                // RESULT_SUBSCRIPTION_DONE.
                                                Intent intent = new Intent(LoginActivity.this, PaymentInformationActivity.class);
                                                intent.putExtra("is_inserting_payment_information_after_login", true);
                                                intent.putExtra("email", email);
                                                startActivityForResult(intent, SUBSCRIPTION_REQUEST_CODE);
                                              // Returning here leaves this screen open beneath the
                                              // payment screen so its result comes back to
                                              // onActivityResult.
                                              return;
                                            }

                                            // Same save as in onActivityResult: the typed text is
                                            // written as the email first and then replaced by the
                                            // reply's email.
                                            preferences.setUserEmail(etUsername.getText().toString());
                                            preferences.setLastUserPass(etPassword.getText().toString());
                                            preferences.setUserName(username);
                                            preferences.setUserEmail(email);
                                            preferences.setUserEndDate(endDate);
                                            preferences.setUserId(userId);

                                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                            LoginActivity.this.startActivity(intent);

                                            LoginActivity.this.finish();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        rlLoadingScreen.setVisibility(View.GONE);

                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Create account button click listener
        btCreateAccount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens account creation on top of this screen without finishing it, so Back
                // returns to the login form.
                Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });

        // Forgot password btn onclick listener
        btForgotPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A blank email field stops here with a prompt, and no request is sent.
                if (etUsername.getText() == null || etUsername.getText().toString().equals(""))
                {
                    Toast.makeText(LoginActivity.this, "Please enter your email address.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    try
                    {
                        JSONObject json = new JSONObject();
                        json.put("email", etUsername.getText());

                        rlLoadingScreen.setVisibility(View.VISIBLE);

                        // Only the email is posted; the overlay stays up until the reply or the
                        // failure callback hides it.
                        webservice.resetPassword(json.toString(), new Callback()
                        {
                            @Override
                            public void onFailure(Call call, final IOException e)
                            {
                                LoginActivity.this.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                                        rlLoadingScreen.setVisibility(View.GONE);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException
                            {
                                final String responseString = response.body().string();
                                Log.d(TAG, "Response " + responseString);

                                // Run this on UI thread to be able to show dialogs/alerts and update views
                                LoginActivity.this.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            JSONObject responseJsonObject = new JSONObject(responseString);

                                            // Success is judged only by this exact message text;
                                            // any other reply, including one with a different
                                            // message, shows the generic error.
                                            if (responseJsonObject.has("message") && responseJsonObject.getString("message").equals("Password updated successfully"))
                                            {
                                                rlLoadingScreen.setVisibility(View.GONE);

                                                Toast.makeText(LoginActivity.this, "An email has been sent to you with instructions on how to change your password.", Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {
                                                rlLoadingScreen.setVisibility(View.GONE);

                                                Toast.makeText(LoginActivity.this, "Something went wrong.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            rlLoadingScreen.setVisibility(View.GONE);

                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
