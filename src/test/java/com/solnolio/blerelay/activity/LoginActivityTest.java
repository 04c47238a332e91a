/*
 * Exercises LoginActivity against the test server, with an account signed up before each test.
 * Logging in either shows the server's error, sends a user without a card to
 * PaymentInformationActivity for a result, or saves the user's id and token and opens HomeActivity
 * for a paid user. Other tests cover starting straight into payment for a user already stored in
 * preferences, the forgot-password toasts and the create-account link.
 */
package com.solnolio.blerelay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.solnolio.blerelay.AppTest;
import com.solnolio.blerelay.R;
import com.solnolio.blerelay.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    private LoginActivity login;
    private ShadowActivity shadowLogin;

    @Before
    public void openLogin() throws Exception {
        // The account exists on the server before the screen opens. It stays unpaid unless a test
        // calls makePaid.
        signUp("ann@example.com");
        login = Robolectric.setupActivity(LoginActivity.class);
        shadowLogin = shadowOf(login);
    }

    private void type(String email, String password) {
        ((EditText) login.findViewById(R.id.login_et_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_et_password)).setText(password);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        type("ann@example.com", "wrong");
        login.findViewById(R.id.login_bt_log_in).performClick();
        // No toast appears before the server's reply, so waiting for any toast at all is enough
        // here.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userWithoutCardIsSentToPayment() throws Exception {
        type("ann@example.com", "secret");
        login.findViewById(R.id.login_bt_log_in).performClick();
        // Payment is started for a result with SUBSCRIPTION_REQUEST_CODE, carrying the email, so
        // LoginActivity can carry on when that screen returns.
        await(() -> shadowLogin.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult payment = shadowLogin.getNextStartedActivityForResult();
        assertEquals(PaymentInformationActivity.class.getName(), payment.intent.getComponent().getClassName());
        assertEquals(LoginActivity.SUBSCRIPTION_REQUEST_CODE, payment.requestCode);
        assertEquals("ann@example.com", payment.intent.getStringExtra("email"));
    }

    @Test
    public void paidUserOpensHome() throws Exception {
        // The account is marked paid before logging in, so the login sees a subscribed user with a
        // card.
        makePaid(server.users.get("ann@example.com"));
        type("ann@example.com", "secret");
        login.findViewById(R.id.login_bt_log_in).performClick();
        await(() -> shadowLogin.peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowLogin.getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        AppPreferences preferences = new AppPreferences(app);
        // Both values are compared with the server account, which shows that LoginActivity stores
        // what the login returned.
        assertEquals(server.users.get("ann@example.com").getInt("id"), preferences.getUserId());
        assertEquals(server.users.get("ann@example.com").getString("auth_token"), preferences.getAuthToken());
    }

    @Test
    public void paymentStartedForAStoredUserKeepsThatUser() throws Exception {
        // Preferences are set as an earlier login would leave them. The shouldStartPaymentActivity
        // extra makes the screen start payment at once, with nothing typed.
        AppPreferences preferences = new AppPreferences(app);
        preferences.setUserEmail("ann@example.com");
        preferences.setUserId(7);
        Intent start = new Intent(app, LoginActivity.class).putExtra("shouldStartPaymentActivity", true);
        ShadowActivity payFirst = shadowOf(Robolectric.buildActivity(LoginActivity.class, start).setup().get());
        ShadowActivity.IntentForResult payment = payFirst.getNextStartedActivityForResult();
        // A RESULT_SUBSCRIPTION_DONE result with no intent is enough to open Home, and the stored
        // email and user id 7 stay unchanged.
        payFirst.receiveResult(payment.intent, LoginActivity.RESULT_SUBSCRIPTION_DONE, null);
        assertEquals(HomeActivity.class.getName(), payFirst.getNextStartedActivity().getComponent().getClassName());
        assertEquals("ann@example.com", preferences.getUserEmail());
        assertEquals(7, preferences.getUserId());
    }

    @Test
    public void forgotPassword() throws Exception {
        // With the email field empty, the toast shows at once and no request is sent.
        login.findViewById(R.id.login_bt_forgot_password).performClick();
        assertEquals("Please enter your email address.", ShadowToast.getTextOfLatestToast());

        type("nobody@example.com", "");
        login.findViewById(R.id.login_bt_forgot_password).performClick();
        // Each attempt adds exactly one toast, so counts of 2 and then 3 mark the reply to each
        // request. An unknown email gets the generic message, and a registered one gets the
        // confirmation.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());

        type("ann@example.com", "");
        login.findViewById(R.id.login_bt_forgot_password).performClick();
        await(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An email has been sent to you"));
    }

    @Test
    public void createAccountOpensItsScreen() {
        login.findViewById(R.id.login_bt_create_account).performClick();
        Intent next = shadowLogin.getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
    }
}
