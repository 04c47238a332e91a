/*
 * Tests HomeActivity together with BluetoothLeService. A signed-in user with a saved device and a
 * valid payment flag gets a GATT connection, and the relay buttons send text commands, which the
 * test sees through the service's ACTION_DATA_WRITE broadcast. An unpaid flag blocks connecting
 * until a later subscription check succeeds. setUp builds the services the device offers, signs in
 * and wires service binding; openHome then seeds preferences before the activity starts and
 * creates the service afterwards. Further tests cover device scanning, Bluetooth turning off, the
 * options menu and timers left behind after the screen closes.
 */
package com.solnolio.blerelay.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolio.blerelay.AppTest;
import com.solnolio.blerelay.R;
import com.solnolio.blerelay.bluetooth.BluetoothLeService;
import com.solnolio.blerelay.utils.AppPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Robolectric's Bluetooth shadows play the relay device. */
public class HomeActivityTest extends AppTest {
    /**
     * Address of the saved relay device. It is used both to make the remote device and to check
     * which device the GATT connected to.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * The uart service gets both its write characteristic and the notify characteristic in setUp.
     * The notify characteristic carries the descriptor that the service is expected to enable.
     */
    private final BluetoothGattService uart = new BluetoothGattService(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    /**
     * The connection test expects this descriptor's value to become ENABLE_NOTIFICATION_VALUE,
     * which shows that the service subscribed to notify.
     */
    private final BluetoothGattDescriptor notifyConfig = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
    private final BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Readable characteristic whose value is set to 87 in setUp. The connection test checks that
     * these bytes were the latest read, so the service reads it after discovery.
     */
    private final BluetoothGattCharacteristic batteryLevel = new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);

    private JSONObject user;
    private AppPreferences preferences;
    private ServiceController<BluetoothLeService> service;
    /**
     * Every payload the service reports writing, decoded as a string, in order. Tests clear it so
     * they compare only the writes caused by one action.
     */
    private final List<String> writes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The services and characteristics are linked here rather than in the field declarations.
        // JUnit makes a new instance for each test, so nothing piles up across tests.
        uart.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        notify.addDescriptor(notifyConfig);
        uart.addCharacteristic(notify);
        batteryLevel.setValue(new byte[] {87});
        battery.addCharacteristic(batteryLevel);

        // Granted before any screen opens; no test answers a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        user = signIn("ann@example.com");
        preferences = new AppPreferences(app);
        // The host's part: the system binds BluetoothLeService when HomeActivity asks
        service = Robolectric.buildService(BluetoothLeService.class);
        // Any bindService call for BluetoothLeService receives the binder of this controller's
        // service, the same instance that openHome later creates and the teardown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.get().onBind(null));
        // Registered on the application itself, so it collects the service's write broadcasts
        // whichever activity is in front.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                writes.add(new String(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA)));
            }
        }, new IntentFilter(BluetoothLeService.ACTION_DATA_WRITE), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopService() {
        // The controller is built in setUp for every test, so it is torn down here even when
        // openHome never created the service.
        service.destroy();
    }

    /**
     * Seeds preferences before the activity is set up, since the screen takes them as its starting
     * state. When paid is true, the server account is also marked paid, so the periodic
     * subscription check agrees with the flag. An empty deviceAddress means no device is saved.
     */
    private HomeActivity openHome(boolean paid, String deviceAddress) throws Exception {
        if (paid) {
            makePaid(user);
        }
        // As a previous subscription check and device scan left them
        preferences.setUserHasValidPaymentMethod(paid);
        preferences.setDeviceName("Relay");
        preferences.setDeviceAddress(deviceAddress);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The service's onCreate runs only once the activity is already running and has asked to
        // bind.
        service.create();
        return home;
    }

    /** Opens HomeActivity with a saved device, which comes in range with its services. */
    private HomeActivity openConnectedHome() throws Exception {
        HomeActivity home = openHome(true, ADDRESS);
        // The GATT object appears asynchronously once the service starts connecting to the saved
        // address, so the test waits for it before adding services.
        await(() -> BluetoothLeService.getBtGatt() != null);
        BluetoothGatt gatt = BluetoothLeService.getBtGatt();
        // Both services must be discoverable before notifyConnection, because discovery follows
        // the reported connection.
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // A0 is written once setup after connecting is done, so waiting for it marks the device as
        // ready. Clearing the list leaves each test with only the writes it causes.
        await(() -> writes.contains("A0"));
        writes.clear();
        return home;
    }

    @Test
    public void connectsToTheSavedDevice() throws Exception {
        HomeActivity home = openConnectedHome();
        BluetoothGatt gatt = BluetoothLeService.getBtGatt();
        assertEquals(ADDRESS, gatt.getDevice().getAddress());
        assertEquals("Connected", ((TextView) home.findViewById(R.id.tvConnectState)).getText().toString());
        // Both checks come from the discovered services: the notify descriptor was written with
        // the enable value, and the battery level bytes were read.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifyConfig.getValue());
        assertArrayEquals(new byte[] {87}, shadowOf(gatt).getLatestReadBytes());
    }

    @Test
    public void relayButtonsWriteTheirCommandsAndShowTheirRing() throws Exception {
        HomeActivity home = openConnectedHome();
        // Buttons and rings are paired by index: relay 1 with the hot ring, 2 with cold and 3 with
        // ambient.
        int[] buttons = {R.id.btnRelay1OFF, R.id.btnRelay2OFF, R.id.btnRelay3OFF};
        int[] rings = {R.id.home_pb_hot_button, R.id.home_pb_cold_button, R.id.home_pb_ambient_button};
        for (int relay = 0; relay < 3; relay++) {
            home.findViewById(buttons[relay]).performClick();
            // Running the main looper delivers the queued write broadcasts to the receiver before
            // the list is compared.
            shadowOf(Looper.getMainLooper()).idle();
            // Each relay button writes A0 and then R, the relay number and 1, so the second button
            // writes A0 then R21. Only the matching ring then becomes visible and the other two
            // are invisible.
            assertEquals(Arrays.asList("A0", "R" + (relay + 1) + "1"), writes);
            for (int ring = 0; ring < 3; ring++) {
                assertEquals(ring == relay ? View.VISIBLE : View.INVISIBLE, home.findViewById(rings[ring]).getVisibility());
            }
            writes.clear();
        }
        home.findViewById(R.id.btnRelayallOFF).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The all-off button writes A0 alone, with no relay command after it.
        assertEquals(Arrays.asList("A0"), writes);
    }

    @Test
    public void ringTimerDisconnectsAfterAMinute() throws Exception {
        HomeActivity home = openConnectedHome();
        BluetoothGatt gatt = BluetoothLeService.getBtGatt();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // The device is listed as GATT-connected in the manager's shadow before the timer is
        // started by the click.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
        home.findViewById(R.id.btnRelay1OFF).performClick();

        // Advancing 60 seconds fires the timer the click started. The ring hides, the device label
        // reads [], the state reads disconnected, and the GATT link is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.home_pb_hot_button).getVisibility());
        assertEquals("[]", ((TextView) home.findViewById(R.id.tvConnectDevice)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.tvConnectState)).getText().toString().equalsIgnoreCase("DISCONNECTED"));
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void unpaidSubscriptionShowsSorryAndConnectsNothing() throws Exception {
        // The payment flag is false, so the Sorry dialog appears after the screen's check, the
        // search button is disabled and no GATT object is ever made.
        HomeActivity home = openHome(false, ADDRESS);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry", shadowOf(sorry).getTitle().toString());
        assertFalse(home.findViewById(R.id.btnSearch).isEnabled());
        assertNull(BluetoothLeService.getBtGatt());

        // The check runs again every 60 s
        makePaid(user);
        // After the account is marked paid, advancing 60 seconds triggers the next check. Its
        // reply arrives off the main thread, so the test waits until search is enabled and the
        // flag is saved as true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> home.findViewById(R.id.btnSearch).isEnabled());
        assertTrue(preferences.getUserHasValidPaymentMethod());
    }

    @Test
    public void closingHomeLeavesNothingScheduled() throws Exception {
        // Built without openHome, so no device or payment flag has been seeded. The awaited dialog
        // shows that the startup check ran and its work was scheduled.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        home.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // After destroy, 12 seconds of looper time run anything still pending. A next task time of
        // zero means nothing is left queued, so the screen must remove its repeating checks when
        // it is destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void searchScansAndConnectsToTheChosenDevice() throws Exception {
        // An empty address means no saved device, so the only route to a connection is through
        // search.
        HomeActivity home = openHome(true, "");
        home.findViewById(R.id.btnSearch).performClick();
        // Search starts DeviceScanActivity as a plain activity, not for a result.
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), search.getComponent().getClassName());

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The same address is reported twice with different signal strengths and times. The list
        // still shows a single address, so the scan screen keeps one entry per device.
        ScanResult seen = new ScanResult(adapter.getRemoteDevice(ADDRESS), null, -60, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(seen);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(ADDRESS), null, -50, 1));
        // Built from the intent HomeActivity started. The queued results reach it when its scan
        // begins during setup.
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, search).setup().get();
        ListView list = scan.findViewById(R.id.device_scan_lv);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(ADDRESS, list.getAdapter().getItem(0));

        // One tap finishes the scan screen, stops the active scan and saves the address. Because
        // the user is paid and HomeActivity and the service are alive, a GATT connection to that
        // device follows.
        shadowOf(list).performItemClick(0);
        assertTrue(scan.isFinishing());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals(ADDRESS, preferences.getDeviceAddress());
        assertEquals(ADDRESS, BluetoothLeService.getBtGatt().getDevice().getAddress());
    }

    @Test
    public void chosenDeviceIsSavedButNotConnectedWithoutValidSubscription() throws Exception {
        // Same choice of device as the search test, but unpaid and with the scan screen opened
        // directly. The address is still saved, but no GATT object is made.
        openHome(false, "");
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(ADDRESS), null, -60, 0));
        DeviceScanActivity scan = Robolectric.setupActivity(DeviceScanActivity.class);
        shadowOf((ListView) scan.findViewById(R.id.device_scan_lv)).performItemClick(0);
        assertEquals(ADDRESS, preferences.getDeviceAddress());
        assertNull(BluetoothLeService.getBtGatt());
    }

    @Test
    public void bluetoothTurnedOffClosesTheScreen() throws Exception {
        HomeActivity home = openHome(true, "");
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The broadcast carries no state extra. With the adapter's state set to off, the screen
        // shows the closing toast and finishes.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_closing), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
    }

    @Test
    public void menuOpensEmailSupportAndProfileWhoseSignOutClosesHome() throws Exception {
        HomeActivity home = openHome(true, "");
        // The options menu is built and its items are selected by title, with no toolbar involved.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findMenuItem("Email Support"));
        // Email Support starts its email intent wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());

        home.onOptionsItemSelected(menu.findMenuItem("Profile"));
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UserProfileActivity.class.getName(), asked.intent.getComponent().getClassName());
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, asked.intent).setup().get();
        // Sign out finishes the profile screen, starts LoginActivity and sets the stored auth
        // token to an empty string.
        profile.findViewById(R.id.profile_bt_sign_out).performClick();
        assertTrue(profile.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", preferences.getAuthToken());

        // Handing the profile's result back makes HomeActivity finish as well, so no screen of the
        // signed-out user stays open.
        shadowOf(home).receiveResult(asked.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertTrue(home.isFinishing());
    }
}
