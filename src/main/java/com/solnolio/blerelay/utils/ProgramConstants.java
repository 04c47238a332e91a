/*
 * Shared constants for the BLE relay app: status strings and int codes for the child state, UUIDs
 * for the device's data service with its write and read characteristics, the OAD and battery
 * services, intent extra keys, an email regex, a sign-out request code and the save directory.
 */
package com.solnolio.blerelay.utils;

import android.os.Environment;

import java.util.UUID;

public interface ProgramConstants {

    /* Child state constants */
    String STATE_CHILDOFF = "Child_Off";
    String STATE_CHILDON = "Child_On";
    int CHILD_ON = 0;
    int CHILD_OFF = 1;

    /* Device Service UUID*/
    String SERVICE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    String CHARACTERSTIC_WRITE_UUID ="6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    String CHARACTERSTIC_READ_UUID ="6E400003-B5A3-F393-E0A9-E50E24DCCA9E";

    /* OAD Service UUIDs */
    UUID OAD_RESET_UUID = UUID.fromString("f000ffd0-0451-4000-b000-000000000000");
    UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    UUID CC_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");

    /* BLE connection State*/
    String STATE_CONNECTED = "Connected";
    String STATE_DISCONNECTED = "DisConnected";

    String Intent_FileName = "FileName";
    String Intent_EditMode = "EditMode";
    String Battery_Level_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    String Battery_Service_UUID = "0000180F-0000-1000-8000-00805f9b34fb";
    /**
     * Accepts a local part of letters, digits, underscores, hyphens or plus signs in dot-separated
     * runs, then @, then domain labels ending in a label of at least two letters.
     */
    String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    String INTENT_SIGNOUT = "SignOut";
    int REQUEST_CODE_LOG_OUT = 401;

    /* Location of saved files */
    String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Vape";

}
