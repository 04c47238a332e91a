package com.solnolio.blerelay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.solnolio.blerelay.server.ApiServer;
import com.solnolio.blerelay.utils.AppPreferences;

import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test against a fresh stand-in API server, to which Webservice is pointed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startServer(new ApiServer());
    }

    protected void startServer(ApiServer server) throws Exception {
        this.server = server;
        System.setProperty("blerelay.baseURL", server.start());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while replies arrive on OkHttp's threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static JSONObject call(String method, String path, JSONObject body) throws Exception {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
        Request request = new Request.Builder().url(System.getProperty("blerelay.baseURL") + path).method(method, requestBody).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Signs up through the server; returns the server's account. */
    protected JSONObject signUp(String email) throws Exception {
        call("POST", "/signup", new JSONObject().put("name", "Ann").put("email", email).put("password", "secret"));
        return server.users.get(email);
    }

    /** Signs up and in through the server and stores the user as LoginActivity does. */
    protected JSONObject signIn(String email) throws Exception {
        signUp(email);
        JSONObject login = call("POST", "/auth/login", new JSONObject().put("email", email).put("password", "secret"));
        AppPreferences preferences = new AppPreferences(app);
        preferences.setAuthToken(login.getString("auth_token"));
        preferences.setUserId(login.getJSONObject("user").getInt("id"));
        preferences.setUserName("Ann");
        preferences.setUserEmail(email);
        return server.users.get(email);
    }

    /** Test code alone makes a user paid; the stand-in's billing never does. */
    protected static void makePaid(JSONObject user) throws Exception {
        user.put("status", "subscription_active").put("card_last4", "4242");
    }
}
