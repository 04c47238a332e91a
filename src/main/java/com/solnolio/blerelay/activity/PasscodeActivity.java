/*
 * Asks for a group's passcode and returns it to the screen that opened it. onCreate shows the name
 * of the Group passed in the "group" extra, and the OK button returns the typed text in a
 * "passcode" extra and closes.
 */
package com.solnolio.blerelay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolio.blerelay.R;
import com.solnolio.blerelay.model.Group;

public class PasscodeActivity extends AppCompatActivity
{
    private TextView tvGroupName;
    private EditText etPasscode;
    private Button btOk;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        findViews();
        setActions();

        // The "group" extra must be present; GroupsActivity passes the selected group. A name of
        // "Alpha" is shown as "ALPHA'S".
        Group group = (Group)getIntent().getExtras().getSerializable("group");

        tvGroupName.setText(String.format("%s's", group.getName()).toUpperCase());
    }

    private void findViews()
    {
        tvGroupName = (TextView)findViewById(R.id.passcode_tv_group);
        etPasscode = (EditText)findViewById(R.id.passcode_et);
        btOk = (Button)findViewById(R.id.passcode_bt_ok);
    }

    private void setActions()
    {
        btOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty field shows a prompt and keeps the screen open; nothing is returned.
                if (etPasscode.getText() == null || etPasscode.getText().toString().equals(""))
                {
                    Toast.makeText(PasscodeActivity.this, "Please enter a passcode", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("passcode", etPasscode.getText().toString());
                    // GroupsActivity receives result code 0 and reads only the Intent; leaving by
                    // Back sends no Intent, which it treats as no passcode.
                    setResult(0, intent);

                    finish();
                }
            }
        });
    }
}
