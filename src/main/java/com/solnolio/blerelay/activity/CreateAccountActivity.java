/*
 * Collects a name, email and password for a new account, with an optional group picked on
 * GroupsActivity, and posts them to the sign-up call of Webservice. Picking a group comes back
 * through onActivityResult. It stores the Group and its passcode in fields, then asks the server
 * for that group's price to show beside the name. The sign-up click reads those fields, so
 * group_id and passcode are sent only if a group was picked first. Network callbacks may arrive
 * off the UI thread, so every view change from them goes through runOnUiThread or showMessage.
 */
package com.solnolio.blerelay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolio.blerelay.R;
import com.solnolio.blerelay.model.Group;
import com.solnolio.blerelay.utils.Webservice;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends BaseActivity
{
    private static final String TAG = "CreateAccountActivity";
    /**
     * Ties the GroupsActivity result to this screen; onActivityResult ignores any other request
     * code.
     */
    private static final int GROUP_REQUEST_CODE = 5312;

    private EditText etName;
    private EditText etEmail;
    private EditText etPassword;
    private Button btGroup;
    private TextView tvGroup;
    private Button btSignUp;
    private RelativeLayout rlLoadingScreen;

    private Webservice webservice;

    /**
     * Set only by onActivityResult and null until a group is picked; while null, sign-up leaves
     * out group_id and passcode.
     */
    private Group group;
    /**
     * Returned together with the chosen group and sent beside group_id.
     */
    private String passcode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        findViews();
        setActions();

        webservice = new Webservice(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // GroupsActivity was left without choosing a group
        if (requestCode != GROUP_REQUEST_CODE || data == null)
        {
            return;
        }

        group = (Group)data.getSerializableExtra("group");
        passcode = data.getStringExtra("passcode");
        // The name shows at once; the price is appended when the request below answers, e.g.
        // "Team" with price "5" becomes "Team - $5".
        tvGroup.setText(group.getName());

        // If the network call fails, only the loading view is hidden and the error text is
        // toasted, and the bare group name stays shown.
        webservice.getGroupPrice(group.getId(), new Callback()
        {
            @Override
            public void onFailure(Call call, final IOException e)
            {
                showMessage(rlLoadingScreen, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // An OkHttp body can be read only once, so it is kept as a string for both the log
                // and the parse.
                final String responseString = response.body().string();
                Log.d(TAG, "Response " + responseString);

                // Views may be touched only on the UI thread, and this callback can run on another
                // one.
                CreateAccountActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // getString also accepts a numeric price and prints it as the server
                            // sent it.
                            String price = new JSONObject(responseString).getString("price");
                            tvGroup.setText(String.format("%s - $%s", group.getName(), price));
                        }
                        catch (JSONException e)
                        {
                            // No price: the server's message says why
                            Toast.makeText(CreateAccountActivity.this, Webservice.getMessage(responseString), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void findViews()
    {
        etName = (EditText)findViewById(R.id.create_account_et_name);
        etEmail = (EditText)findViewById(R.id.create_account_et_email);
        etPassword = (EditText)findViewById(R.id.create_account_et_password);
        btGroup = (Button)findViewById(R.id.create_account_bt_group);
        tvGroup = (TextView)findViewById(R.id.create_account_tv_group);
        btSignUp = (Button)findViewById(R.id.create_account_bt_sign_up);
        rlLoadingScreen = (RelativeLayout)findViewById(R.id.create_account_loading_screen);
    }

    private void setActions()
    {
        // Group button click listener
        btGroup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(CreateAccountActivity.this, GroupsActivity.class);
                startActivityForResult(intent, GROUP_REQUEST_CODE);
            }
        });

        // Sign up button click listener
        btSignUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String name = etName.getText().toString();
                String email = etEmail.getText().toString();
                String password = etPassword.getText().toString();

                // Only exact empty strings are rejected; a field with only spaces passes.
                if (name.equals("") || email.equals("") || password.equals(""))
                {
                    Toast.makeText(CreateAccountActivity.this, "Please fill in your name, email and password.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", name);
                    jsonObject.put("email", email);
                    jsonObject.put("password", password);
                    // Without a picked group, no group fields are sent. A null passcode makes put
                    // drop that key.
                    if (group != null)
                    {
                        jsonObject.put("group_id", group.getId());
                        jsonObject.put("passcode", passcode);
                    }

                    // Shown before the request starts; every non-success path hides it again, and
                    // success closes the screen instead.
                    rlLoadingScreen.setVisibility(View.VISIBLE);

                    webservice.signUp(jsonObject.toString(), new Callback()
                    {
                        @Override
                        public void onFailure(Call call, final IOException e)
                        {
                            showMessage(rlLoadingScreen, e.getLocalizedMessage());
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException
                        {
                            final String responseString = response.body().string();
                            Log.d(TAG, "Response " + responseString);

                            // Only a 2xx status counts as created; any other status shows the
                            // message that Webservice.getMessage takes from the body.
                            if (response.isSuccessful())
                            {
                                CreateAccountActivity.this.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(CreateAccountActivity.this, "Your account has been created. Please log in.", Toast.LENGTH_SHORT).show();
                                        // Ends this screen without signing in; the user logs in
                                        // separately.
                                        finish();
                                    }
                                });
                            }
                            else
                            {
                                showMessage(rlLoadingScreen, Webservice.getMessage(responseString));
                            }
                        }
                    });
                }
                catch (JSONException e)
                {
                    // Thrown before the loading view is shown, so the form stays usable.
                    e.printStackTrace();
                }
            }
        });
    }
}
