/*
 * Drives UserProfileActivity under Robolectric for a signed-in account. It checks that the name
 * and email views show that account, and that the change-payment button starts
 * PaymentInformationActivity with the email as the "email" extra. It also checks that the cancel
 * button leads to a confirmation toast and to the status "subscription_cancelled" on the account
 * that the inherited server field holds for that email.
 */
package com.solnolio.blerelay.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solnolio.blerelay.AppTest;
import com.solnolio.blerelay.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UserProfileActivityTest extends AppTest {
    @Before
    public void signInAnn() throws Exception {
        // JUnit runs this before each test, so every test in this class starts signed in as this
        // email.
        signIn("ann@example.com");
    }

    @Test
    public void showsTheUserAndCancelsTheSubscription() throws Exception {
        UserProfileActivity profile = Robolectric.setupActivity(UserProfileActivity.class);
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.profile_tv_name)).getText().toString());
        assertEquals("ann@example.com", ((TextView) profile.findViewById(R.id.profile_tv_email)).getText().toString());

        profile.findViewById(R.id.profile_bt_change_payment).performClick();
        Intent payment = shadowOf(profile).getNextStartedActivity();
        assertEquals(PaymentInformationActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("ann@example.com", payment.getStringExtra("email"));

        profile.findViewById(R.id.profile_bt_cancel_subscription).performClick();
        // The toast may not exist right after the click, so the test waits until some toast does
        // before it compares the text; without the wait the comparison could read null.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your subscription has been cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals("subscription_cancelled", server.users.get("ann@example.com").getString("status"));
    }
}
