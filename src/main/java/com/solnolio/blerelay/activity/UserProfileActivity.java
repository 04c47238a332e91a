/*
 * Shows the signed-in user's stored name, email and end date and offers three actions: change the
 * payment method, cancel the subscription and sign out. The text is read from AppPreferences once
 * in onCreate, so changes made elsewhere appear only when the screen is created again. Cancelling
 * posts the email with the stored auth token and shows the message the server returns, whether it
 * succeeded or not. Signing out clears the stored user, sets HomeActivity.RESULT_LOGOUT for the
 * opener and starts LoginActivity.
 */
package com.solnolio.blerelay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnolio.blerelay.R;
import com.solnolio.blerelay.utils.AppPreferences;
import com.solnolio.blerelay.utils.Webservice;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity
{
    private static final String TAG = "UserProfileActivity";

    private TextView tvName;
    private TextView tvEmail;
    private TextView tvEndDate;
    private Button btChangePayment;
    private Button btCancelSubscription;
    private Button btSignOut;
    private RelativeLayout rlLoadingScreen;

    private Webservice webservice;

    /**
     * Assigned after setActions, which works because click listeners run only after onCreate
     * returns.
     */
    private AppPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        findViews();
        setActions();

        webservice = new Webservice(this);
        preferences = new AppPreferences(this);

        // Each getter returns "" when nothing is stored, so those fields then show empty.
        tvName.setText(preferences.getUserName());
        tvEmail.setText(preferences.getUserEmail());
        tvEndDate.setText(preferences.getUserEndDate());
    }

    private void findViews()
    {
        tvName = (TextView)findViewById(R.id.profile_tv_name);
        tvEmail = (TextView)findViewById(R.id.profile_tv_email);
        tvEndDate = (TextView)findViewById(R.id.profile_tv_end_date);
        btChangePayment = (Button)findViewById(R.id.profile_bt_change_payment);
        btCancelSubscription = (Button)findViewById(R.id.profile_bt_cancel_subscription);
        btSignOut = (Button)findViewById(R.id.profile_bt_sign_out);
        rlLoadingScreen = (RelativeLayout)findViewById(R.id.profile_loading_screen);
    }

    private void setActions()
    {
        // Change payment method button click listener
        btChangePayment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(UserProfileActivity.this, PaymentInformationActivity.class);
                // PaymentInformationActivity sends this email with the card; with no stored email
                // it receives "".
                intent.putExtra("email", preferences.getUserEmail());
                startActivity(intent);
            }
        });

        // Cancel subscription button click listener
        btCancelSubscription.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject();
                    // Identifies the account to cancel; it is sent with the stored token, which is
                    // "" if none was saved.
                    jsonObject.put("email", preferences.getUserEmail());

                    rlLoadingScreen.setVisibility(View.VISIBLE);

                    webservice.deleteSubscription(jsonObject.toString(), preferences.getAuthToken(), new Callback()
                    {
                        @Override
                        public void onFailure(Call call, final IOException e)
                        {
                            showMessage(rlLoadingScreen, e.getLocalizedMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException
                        {
                            final String responseString = response.body().string();
                            Log.d(TAG, "Response " + responseString);

                            // No status check here: a success and an error both end in the body's
                            // message, and nothing stored locally, such as the end date, is
                            // updated.
                            showMessage(rlLoadingScreen, Webservice.getMessage(responseString));
                        }
                    });
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Sign out button click listener
        btSignOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Removes only the user keys; the saved device name and address stay.
                preferences.clearUser();

                // Lets an opener that used startActivityForResult react to the logout, besides the
                // new login screen started below.
                setResult(HomeActivity.RESULT_LOGOUT);
                startActivity(new Intent(UserProfileActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
