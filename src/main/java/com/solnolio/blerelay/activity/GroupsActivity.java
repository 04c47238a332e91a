/*
 * Loads the list of groups from the web service, shows it, and lets the user pick one to join.
 * onCreate starts the request with the loading overlay visible. The OkHttp callback reads the body
 * on its own thread, then on the UI thread parses the "groups" array into groupList and binds a
 * GroupAdapter over it. A row tap stores the group in selectedGroup and, once the user confirms,
 * opens PasscodeActivity for a result. onActivityResult then hands the passcode and that same
 * selectedGroup back to the screen that started this one, and closes.
 */
package com.solnolio.blerelay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solnolio.blerelay.R;
import com.solnolio.blerelay.adapter.GroupAdapter;
import com.solnolio.blerelay.model.Group;
import com.solnolio.blerelay.utils.Webservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsActivity extends AppCompatActivity
{
    private static final String TAG = "GroupsActivity";

    private ListView listView;

    /**
     * Backs both the adapter and the click listener, so a row's position is its index here; only
     * the groups response fills it.
     */
    private List<Group> groupList;

    private RelativeLayout rlLoadingView;

    /**
     * Set on each row tap and read later by the dialog's Yes button and by onActivityResult, so it
     * must still hold the tapped group when the passcode comes back; a later tap replaces it.
     */
    private Group selectedGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        groupList = new ArrayList<>();

        findViews();
        setActions();

        // Shown before the request starts and hidden again in both the failure path and the
        // response path.
        rlLoadingView.setVisibility(View.VISIBLE);

        Webservice webservice = new Webservice(this);
        webservice.getGroups(new Callback()
        {
            @Override
            public void onFailure(Call call, final IOException e)
            {
                GroupsActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        rlLoadingView.setVisibility(View.GONE);

                        Toast.makeText(GroupsActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The body is read here, on the callback's thread, because string() does I/O; only
                // the finished text crosses to the UI thread.
                final String responseString = response.body().string();
                Log.d(TAG, "Response " + responseString);

                GroupsActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            rlLoadingView.setVisibility(View.GONE);

                            JSONObject jsonObject = new JSONObject(responseString);
                            JSONArray responseArray = jsonObject.getJSONArray("groups");

                            // Each array element becomes one Group, in response order, so an array
                            // of two objects gives two entries and two rows.
                            for (int i = 0; i < responseArray.length(); i++)
                            {
                                JSONObject jsonGroup = responseArray.getJSONObject(i);
                                Group group = new Group(jsonGroup);
                                groupList.add(group);
                            }

                            GroupAdapter adapter = new GroupAdapter(GroupsActivity.this, R.layout.row_group, groupList);
                            listView.setAdapter(adapter);
                        }
                        catch (JSONException e)
                        {
                            // A body that isn't JSON or has no "groups" array ends up here; no
                            // adapter is set, so the list stays empty.
                            Toast.makeText(GroupsActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Passcode screen was left without entering a passcode
        if (data == null)
        {
            return;
        }

        // Any result that carries data is treated as PasscodeActivity's answer, whose "passcode"
        // extra is non-empty because that screen returns data only after an entry.
        String passcode = data.getStringExtra("passcode");

        Intent intent = new Intent();

        intent.putExtra("passcode", passcode);
        intent.putExtra("group", selectedGroup);

        // The result code stays 0, matching PasscodeActivity; the caller gets the passcode and the
        // chosen group in the Intent's extras.
        setResult(0, intent);
        finish();
    }

    private void findViews()
    {
        listView = (ListView)findViewById(R.id.groups_lv);
        rlLoadingView = (RelativeLayout)findViewById(R.id.groups_rl_loading_screen);
    }

    private void setActions()
    {
        // Group onclick listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                selectedGroup = groupList.get(i);

                AlertDialog.Builder builder = new AlertDialog.Builder(GroupsActivity.this);
                builder.setTitle(String.format("Are you sure you want to join %s group?", selectedGroup.getName()));
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Intent intent = new Intent(GroupsActivity.this, PasscodeActivity.class);
                        intent.putExtra("group", selectedGroup);
                        // PasscodeActivity reads the group back with getSerializable to show its
                        // name; its answer arrives in onActivityResult.
                        startActivityForResult(intent, 23894);
                    }
                });
                builder.setNegativeButton("No", null);
                builder.show();
            }
        });
    }
}
