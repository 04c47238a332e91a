/*
 * Walks the group-joining flow end to end. GroupsActivity lists the server's two groups, a tap
 * asks for confirmation, and PasscodeActivity is then started for a result. PasscodeActivity is
 * built from the very intent GroupsActivity started, so it sees the same extras the app passes.
 * Its result is fed back by hand, and GroupsActivity finishes with the chosen group and passcode
 * in its own result intent.
 */
package com.solnolio.blerelay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolio.blerelay.AppTest;
import com.solnolio.blerelay.R;
import com.solnolio.blerelay.model.Group;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GroupsActivityTest extends AppTest {
    @Test
    public void chosenGroupGoesBackWithItsPasscode() throws Exception {
        GroupsActivity groups = Robolectric.setupActivity(GroupsActivity.class);
        ListView list = groups.findViewById(R.id.groups_lv);
        // The adapter is set only after the group list arrives from the server, so the test waits
        // for it before counting items.
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // populateItems makes the ListView create its child views, which getChildAt needs in order
        // to read an item's text.
        shadowOf(list).populateItems();
        assertEquals("Workshop", ((TextView) list.getChildAt(1)).getText().toString());

        shadowOf(list).performItemClick(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to join Workshop group?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(groups).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(groups).getNextStartedActivityForResult();
        assertEquals(PasscodeActivity.class.getName(), asked.intent.getComponent().getClassName());

        PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, asked.intent).setup().get();
        // The header shows the group name in capitals with a possessive, so Workshop is shown as
        // WORKSHOP'S.
        assertEquals("WORKSHOP'S", ((TextView) passcode.findViewById(R.id.passcode_tv_group)).getText().toString());
        passcode.findViewById(R.id.passcode_bt_ok).performClick();
        // An empty passcode is refused with a toast and the screen stays open. Once "tools" is
        // entered, the same button finishes the screen.
        assertEquals("Please enter a passcode", ShadowToast.getTextOfLatestToast());
        assertFalse(passcode.isFinishing());
        ((EditText) passcode.findViewById(R.id.passcode_et)).setText("tools");
        passcode.findViewById(R.id.passcode_bt_ok).performClick();
        assertTrue(passcode.isFinishing());

        // Robolectric does not pass results between these activities by itself, so the passcode
        // screen's result code and intent are handed to GroupsActivity here.
        shadowOf(groups).receiveResult(asked.intent, shadowOf(passcode).getResultCode(), shadowOf(passcode).getResultIntent());
        assertTrue(groups.isFinishing());
        Intent chosen = shadowOf(groups).getResultIntent();
        assertEquals("tools", chosen.getStringExtra("passcode"));
        assertEquals(2, ((Group) chosen.getSerializableExtra("group")).getId());
    }
}
