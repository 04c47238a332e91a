/*
 * Sends the backend's REST calls for sign-up, login, subscriptions, users, plans, passwords and
 * groups asynchronously through OkHttp. Each request method joins baseURL with an endpoint path,
 * builds a JSON request and enqueues it. The method returns at once, and the caller's Callback
 * later receives the response or failure on an OkHttp worker thread. getUser reads the user id and
 * auth token from AppPreferences when it is called, so those values must already be stored.
 * getMessage pulls a server message out of a response body.
 */
package com.solnolio.blerelay.utils;

import android.content.Context;
import android.util.Log;

import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Webservice {

    private final String TAG = "Webservice";
    /**
     * Read from the JVM system property blerelay.baseURL, falling back to the built-in default
     * when it is unset. Every endpoint path below starts with a slash, so a base ending in a slash
     * would produce a double slash.
     */
    private final String baseURL = System.getProperty("blerelay.baseURL", "https://api.example");
    private final String signUpEndpoint = "/signup";
    private final String loginEndpoint = "/auth/login";
    private final String stripeEndpoint = "/stripe/subscription";
    private final String usersEndpoint = "/users";
    private final String planEndpoint = "/plan";
    private final String passwordEndpoint = "/password";
    private final String groupsEndpoint = "/groups";
    private Context mContext;
    private AppPreferences preferences;

    /**
     * The context is kept only to reach the AppPreferences instance that getUser reads.
     */
    public Webservice(Context context) {
        mContext = context;
        preferences = AppPreferences.getInstance(mContext);
    }

    public void signUp(String body, Callback callback) {
        String url = baseURL + signUpEndpoint;
        Log.d(TAG, "POST " + url);
        // A fresh OkHttpClient is built here and in every other request method, so no connection
        // pool or cache is shared between calls.
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json");
        RequestBody clientBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder().header("Content-Type", "application/json").url(url).post(clientBody).build();
        client.newCall(request).enqueue(callback);
    }

    public void login(String body, Callback callback) {
        String url = baseURL + loginEndpoint;
        Log.d(TAG, "POST " + url);
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json");
        RequestBody clientBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder().header("Content-Type", "application/json").url(url).post(clientBody).build();
        client.newCall(request).enqueue(callback);
    }

    public void stripe(String body, Callback callback) {
        String url = baseURL + stripeEndpoint;
        Log.d(TAG, "POST " + url);
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json");
        RequestBody clientBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder().header("Content-Type", "application/json").url(url).post(clientBody).build();
        client.newCall(request).enqueue(callback);
    }

    public void getUser(Callback callback) {
        // Built at call time from the stored user id, so an id of 42 gives baseURL + /users/42.
        // The stored auth token is placed in the Authorization header as is.
        String url = baseURL + usersEndpoint + "/" + preferences.getUserId();
        String authToken = preferences.getAuthToken();
        Log.d(TAG, "GET " + url);
        OkHttpClient client = new OkHttpClient();
        // FORCE_NETWORK makes OkHttp skip any cached response and always ask the server.
        Request request = new Request.Builder().header("Content-Type", "application/json").header("Authorization", authToken).url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
        client.newCall(request).enqueue(callback);
    }

    public void getPlan(Callback callback) {
        String url = baseURL + planEndpoint;
        Log.d(TAG, "GET " + url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().header("Content-Type", "application/json").url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Unlike getUser, this method takes the Authorization token from the caller. The DELETE
     * carries a JSON body and goes to the same path that stripe() posts to.
     */
    public void deleteSubscription(String body, String token, Callback callback) {
        String url = baseURL + stripeEndpoint;
        Log.d(TAG, "DELETE " + url);
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json");
        RequestBody clientBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder().header("Content-Type", "application/json").header("Authorization", token).url(url).delete(clientBody).build();
        client.newCall(request).enqueue(callback);
    }

    public void resetPassword(String body, Callback callback) {
        String url = baseURL + passwordEndpoint;
        Log.d(TAG, "PUT " + url);
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json");
        RequestBody clientBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder().header("Content-Type", "application/json").url(url).put(clientBody).build();
        client.newCall(request).enqueue(callback);
    }

    public void getGroups(Callback callback) {
        String url = baseURL + groupsEndpoint;
        Log.d(TAG, "GET " + url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().header("Content-Type", "application/json").url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
        client.newCall(request).enqueue(callback);
    }

    public void getGroupPrice(int groupId, Callback callback) {
        // For a groupId of 7, this yields baseURL + /groups/price/7.
        String url = baseURL + groupsEndpoint + "/" + "price" + "/" + Integer.toString(groupId);
        Log.d(TAG, "GET " + url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().header("Content-Type", "application/json").url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * The server's "message" in a response body, or the body itself when it holds none.
     */
    public static String getMessage(String responseString) {
        // The body is parsed as a JSON object and its message string is returned. A body that is
        // not a JSON object, or that has no message key, throws JSONException, and the raw text is
        // returned instead; for example, {"error":1} comes back unchanged.
        try {
            return new JSONObject(responseString).getString("message");
        } catch (JSONException e) {
            return responseString;
        }
    }
}
