/*
 * Drives the sign-up screen against the test API server set up in AppTest. A group picked through
 * GroupsActivity comes back as an activity result, is shown with its price, and its id is stored
 * on the new server account at sign-up. A blank field or an already registered email leaves the
 * screen open with a toast. Each test gets a fresh activity from openCreateAccount, and await lets
 * server replies reach the main looper before anything is asserted.
 */
package com.solnolio.blerelay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.solnolio.blerelay.AppTest;
import com.solnolio.blerelay.R;
import com.solnolio.blerelay.model.Group;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class CreateAccountActivityTest extends AppTest {
    private CreateAccountActivity createAccount;

    @Before
    public void openCreateAccount() {
        createAccount = Robolectric.setupActivity(CreateAccountActivity.class);
    }

    private void type(String name, String email, String password) {
        ((EditText) createAccount.findViewById(R.id.create_account_et_name)).setText(name);
        ((EditText) createAccount.findViewById(R.id.create_account_et_email)).setText(email);
        ((EditText) createAccount.findViewById(R.id.create_account_et_password)).setText(password);
    }

    @Test
    public void signsUpWithTheChosenGroup() throws Exception {
        createAccount.findViewById(R.id.create_account_bt_group).performClick();
        // The group button starts GroupsActivity for a result, so the request is read from the
        // shadow; receiveResult must then be given this same intent.
        ShadowActivity.IntentForResult groups = shadowOf(createAccount).getNextStartedActivityForResult();
        assertEquals(GroupsActivity.class.getName(), groups.intent.getComponent().getClassName());
        // GroupsActivity hands back the group and passcode with result code 0
        Intent chosen = new Intent().putExtra("group", new Group(new JSONObject().put("id", 2).put("name", "Workshop"))).putExtra("passcode", "tools");
        // The Group built here holds only an id and a name, yet the awaited label also carries a
        // price, so the test waits for the screen to fill it in rather than asserting at once.
        shadowOf(createAccount).receiveResult(groups.intent, 0, chosen);
        TextView group = createAccount.findViewById(R.id.create_account_tv_group);
        await(() -> group.getText().toString().equals("Workshop - $7.99"));

        type("Ann", "ann@example.com", "secret");
        createAccount.findViewById(R.id.create_account_bt_sign_up).performClick();
        // Finishing is the sign of success. The stored group_id of 2 then shows that the chosen
        // group reached the server.
        await(createAccount::isFinishing);
        assertEquals("Your account has been created. Please log in.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.users.get("ann@example.com").getInt("group_id"));
    }

    @Test
    public void refusals() throws Exception {
        // An empty email is refused before any request is sent. That is why the toast is checked
        // without await and the server still has no users.
        type("Ann", "", "secret");
        createAccount.findViewById(R.id.create_account_bt_sign_up).performClick();
        assertEquals("Please fill in your name, email and password.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.users.isEmpty());

        // The account is registered through the server first, so the screen's own attempt is a
        // duplicate. Its reply toast is the second one shown, after the refusal toast from the
        // first click.
        signUp("ann@example.com");
        type("Ann", "ann@example.com", "secret");
        createAccount.findViewById(R.id.create_account_bt_sign_up).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("That email is already registered.", ShadowToast.getTextOfLatestToast());
        assertFalse(createAccount.isFinishing());
    }
}
