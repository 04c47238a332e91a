/*
 * Tests the subscription screen. It loads the plan label from the server, refuses incomplete card
 * details before sending anything, and shows the server's message when the card is declined. With
 * a server that accepts the subscription, it finishes with RESULT_SUBSCRIPTION_DONE, and handing
 * that result to LoginActivity opens HomeActivity. openPayment waits for the plan label before any
 * typing, and typeCard fills every card field and then presses subscribe.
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
import com.solnolio.blerelay.server.ApiServer;
import com.solnolio.blerelay.utils.AppPreferences;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PaymentInformationActivityTest extends AppTest {
    /**
     * The plan label is filled in asynchronously. Waiting for the monthly price makes sure the
     * screen has its plan before a card is submitted.
     */
    private PaymentInformationActivity openPayment(Intent intent) throws Exception {
        PaymentInformationActivity payment = Robolectric.buildActivity(PaymentInformationActivity.class, intent).setup().get();
        TextView plan = payment.findViewById(R.id.payment_tv_plan);
        await(() -> plan.getText().toString().equals("Monthly - $9.99"));
        return payment;
    }

    /**
     * Only the CVC varies between calls. An empty CVC is the case that triggers the local refusal.
     */
    private void typeCard(PaymentInformationActivity payment, String cvc) {
        ((EditText) payment.findViewById(R.id.payment_et_card_number)).setText("4242424242424242");
        ((EditText) payment.findViewById(R.id.payment_et_exp_month)).setText("12");
        ((EditText) payment.findViewById(R.id.payment_et_exp_year)).setText("2030");
        ((EditText) payment.findViewById(R.id.payment_et_cvc)).setText(cvc);
        payment.findViewById(R.id.payment_bt_subscribe).performClick();
    }

    @Test
    public void declinedPaymentShowsTheServersMessage() throws Exception {
        signUp("ann@example.com");
        PaymentInformationActivity payment = openPayment(new Intent(app, PaymentInformationActivity.class).putExtra("email", "ann@example.com"));
        typeCard(payment, "");
        // This refusal happens without a request, so the toast is checked without waiting.
        assertEquals("Please fill in all card details.", ShadowToast.getTextOfLatestToast());

        // The default server declines the card. Its message is shown, the screen stays open and
        // the account's status becomes subscription_failed.
        typeCard(payment, "123");
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Your card was declined.", ShadowToast.getTextOfLatestToast());
        assertFalse(payment.isFinishing());
        assertEquals("subscription_failed", server.users.get("ann@example.com").getString("status"));
    }

    @Test
    public void paidSubscriptionEndsAndLoginOpensHome() throws Exception {
        // The server started in @Before is stopped and replaced. startServer points the base URL
        // at the new server and stores it in the field, so stopServer stops this one after the
        // test.
        server.stop();
        // Test code alone: billing that takes the card
        startServer(new ApiServer() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the subscription endpoint is answered, with status 200 and no body (length
                // -1); every other path goes to the normal handler.
                if (exchange.getRequestURI().getPath().equals("/stripe/subscription")) {
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                } else {
                    super.handle(exchange);
                }
            }
        });
        // Signing up after the swap puts the account on the new server.
        signUp("ann@example.com");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_et_username)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.login_et_password)).setText("secret");
        login.findViewById(R.id.login_bt_log_in).performClick();
        // LoginActivity starts payment for a result. Its intent is used to build the payment
        // screen, so the email extra matches what login passed.
        await(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();

        PaymentInformationActivity payment = openPayment(asked.intent);
        typeCard(payment, "123");
        await(payment::isFinishing);
        // This result code is what LoginActivity needs. Once it is fed back, Home opens, login
        // finishes and the stored user id matches the server's.
        assertEquals(LoginActivity.RESULT_SUBSCRIPTION_DONE, shadowOf(payment).getResultCode());

        shadowOf(login).receiveResult(asked.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(server.users.get("ann@example.com").getInt("id"), new AppPreferences(app).getUserId());
    }
}
