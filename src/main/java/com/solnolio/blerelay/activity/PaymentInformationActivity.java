/*
 * Shows the subscription plan and takes card details, which it posts through Webservice.stripe
 * together with the user's email. The email comes from the opener's "email" extra and is the only
 * link between the card and the account. The plan is fetched as soon as the screen is created,
 * behind the loading view. A subscribe click checks the four fields, shows the loading view again
 * and waits for the server. On a 2xx answer the screen sets LoginActivity.RESULT_SUBSCRIPTION_DONE
 * and finishes; otherwise it shows the server's message and keeps the form.
 */
package com.solnolio.blerelay.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolio.blerelay.R;
import com.solnolio.blerelay.utils.Webservice;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInformationActivity extends BaseActivity
{
    private static final String TAG = "PaymentInformation";

    private TextView tvPlan;
    private EditText etCardNumber;
    private EditText etExpMonth;
    private EditText etExpYear;
    private EditText etCvc;
    private Button btSubscribe;
    private RelativeLayout rlLoadingScreen;

    private Webservice webservice;

    /**
     * Read from the "email" extra; if the opener set none it is null, and put then leaves the key
     * out of the card request.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_information);

        findViews();
        setActions();

        webservice = new Webservice(this);
        email = getIntent().getStringExtra("email");

        // Covers the form until the plan request answers; both callback paths hide it again.
        rlLoadingScreen.setVisibility(View.VISIBLE);

        webservice.getPlan(new Callback()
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

                // Unlike the subscribe call, this path checks no status: any body is parsed, and
                // one without name and price makes a toast of the parse error's text.
                PaymentInformationActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Hidden before parsing, so a bad body still leaves the form usable.
                            rlLoadingScreen.setVisibility(View.GONE);

                            JSONObject plan = new JSONObject(responseString);
                            // For example, name "Basic" and price "9.99" show as "Basic - $9.99".
                            tvPlan.setText(String.format("%s - $%s", plan.getString("name"), plan.getString("price")));
                        }
                        catch (JSONException e)
                        {
                            Toast.makeText(PaymentInformationActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void findViews()
    {
        tvPlan = (TextView)findViewById(R.id.payment_tv_plan);
        etCardNumber = (EditText)findViewById(R.id.payment_et_card_number);
        etExpMonth = (EditText)findViewById(R.id.payment_et_exp_month);
        etExpYear = (EditText)findViewById(R.id.payment_et_exp_year);
        etCvc = (EditText)findViewById(R.id.payment_et_cvc);
        btSubscribe = (Button)findViewById(R.id.payment_bt_subscribe);
        rlLoadingScreen = (RelativeLayout)findViewById(R.id.payment_loading_screen);
    }

    private void setActions()
    {
        // Subscribe button click listener
        btSubscribe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String cardNumber = etCardNumber.getText().toString();
                String expMonth = etExpMonth.getText().toString();
                String expYear = etExpYear.getText().toString();
                String cvc = etCvc.getText().toString();

                // Only empty fields are caught here; the number, date and CVC formats are left to
                // the server.
                if (cardNumber.equals("") || expMonth.equals("") || expYear.equals("") || cvc.equals(""))
                {
                    Toast.makeText(PaymentInformationActivity.this, "Please fill in all card details.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("email", email);
                    jsonObject.put("card_number", cardNumber);
                    jsonObject.put("exp_month", expMonth);
                    jsonObject.put("exp_year", expYear);
                    // Every field is sent as the typed string, so exp_month "07" keeps its leading
                    // zero.
                    jsonObject.put("cvc", cvc);

                    rlLoadingScreen.setVisibility(View.VISIBLE);

                    webservice.stripe(jsonObject.toString(), new Callback()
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

                            if (response.isSuccessful())
                            {
                                PaymentInformationActivity.this.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Only an opener that used startActivityForResult receives
                                        // this code; UserProfileActivity opens this screen with
                                        // startActivity.
                                        setResult(LoginActivity.RESULT_SUBSCRIPTION_DONE);
                                        finish();
                                    }
                                });
                            }
                            else
                            {
                                // Hides the loading view and keeps the typed card details for
                                // another try.
                                showMessage(rlLoadingScreen, Webservice.getMessage(responseString));
                            }
                        }
                    });
                }
                catch (JSONException e)
                {
                    // Thrown before the loading view is shown, so the screen stays usable.
                    e.printStackTrace();
                }
            }
        });
    }
}
