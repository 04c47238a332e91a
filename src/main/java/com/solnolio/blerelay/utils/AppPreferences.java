/*
 * Stores the signed-in user's token, id, name, email, last password, end date and payment flag,
 * plus the chosen relay device's name, address and state, in one private SharedPreferences file.
 * Each setter writes one key with apply. Getters return a default when a key is absent: "" for
 * strings, 0 for the id, false for the payment flag and ProgramConstants.STATE_DISCONNECTED for
 * the device state. clearUser removes only the user keys.
 */
package com.solnolio.blerelay.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored user, token and device. Every instance reads and writes the same
 * SharedPreferences file, so getInstance and the constructor can be used alike.
 */
public class AppPreferences
{
    /**
     * Renaming this or any key below leaves data already saved under the old name unread.
     */
    private static final String PREFERENCES_NAME = "blerelay_preferences";
    private static final String kAuthToken = "auth_token";
    private static final String kUserId = "user_id";
    private static final String kUserName = "user_name";
    private static final String kUserEmail = "user_email";
    private static final String kLastUserPass = "last_user_pass";
    private static final String kUserEndDate = "user_end_date";
    private static final String kDeviceName = "device_name";
    private static final String kDeviceAddress = "device_address";
    private static final String kDeviceState = "device_state";
    private static final String kUserHasValidPaymentMethod = "user_has_valid_payment_method";

    private final SharedPreferences preferences;

    public AppPreferences(Context context)
    {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context)
    {
        // Returns a new wrapper on each call; the stored values live in the file, not in the
        // object.
        return new AppPreferences(context);
    }

    public void setAuthToken(String authToken)
    {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putString(kAuthToken, authToken).apply();
    }

    public String getAuthToken()
    {
        // Returns "" when no token has been saved, and callers pass that on as it is.
        return preferences.getString(kAuthToken, "");
    }

    public void setUserId(int userId)
    {
        preferences.edit().putInt(kUserId, userId).apply();
    }

    public int getUserId()
    {
        // Returns 0 when no user id has been saved.
        return preferences.getInt(kUserId, 0);
    }

    public void setUserName(String userName)
    {
        preferences.edit().putString(kUserName, userName).apply();
    }

    public String getUserName()
    {
        return preferences.getString(kUserName, "");
    }

    public void setUserEmail(String userEmail)
    {
        preferences.edit().putString(kUserEmail, userEmail).apply();
    }

    public String getUserEmail()
    {
        return preferences.getString(kUserEmail, "");
    }

    public void setLastUserPass(String lastUserPass)
    {
        preferences.edit().putString(kLastUserPass, lastUserPass).apply();
    }

    public void setUserEndDate(String userEndDate)
    {
        preferences.edit().putString(kUserEndDate, userEndDate).apply();
    }

    public String getUserEndDate()
    {
        return preferences.getString(kUserEndDate, "");
    }

    public void setDeviceName(String deviceName)
    {
        preferences.edit().putString(kDeviceName, deviceName).apply();
    }

    public String getDeviceName()
    {
        return preferences.getString(kDeviceName, "");
    }

    public void setDeviceAddress(String deviceAddress)
    {
        preferences.edit().putString(kDeviceAddress, deviceAddress).apply();
    }

    public String getDeviceAddress()
    {
        return preferences.getString(kDeviceAddress, "");
    }

    public void saveDeviceState(String deviceState)
    {
        preferences.edit().putString(kDeviceState, deviceState).apply();
    }

    public String getDeviceState()
    {
        // Reports disconnected until a state has been saved.
        return preferences.getString(kDeviceState, ProgramConstants.STATE_DISCONNECTED);
    }

    public void setUserHasValidPaymentMethod(boolean userHasValidPaymentMethod)
    {
        preferences.edit().putBoolean(kUserHasValidPaymentMethod, userHasValidPaymentMethod).apply();
    }

    public boolean getUserHasValidPaymentMethod()
    {
        // Defaults to false, so until a payment method is recorded, DeviceScanActivity saves a
        // picked device without connecting to it.
        return preferences.getBoolean(kUserHasValidPaymentMethod, false);
    }

    /**
     * Forgets the signed-in user and token; the saved device stays.
     */
    public void clearUser()
    {
        // The device name, address and state are left alone, so the chosen relay is kept after
        // sign-out.
        preferences.edit().remove(kAuthToken).remove(kUserId).remove(kUserName).remove(kUserEmail)
                .remove(kLastUserPass).remove(kUserEndDate).remove(kUserHasValidPaymentMethod).apply();
    }
}
