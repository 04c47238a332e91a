/*
 * Main screen of a relay controller that links to one saved Bluetooth LE peripheral and writes
 * short ASCII commands to it. onCreate runs initBLE, which registers the broadcast receiver,
 * starts or binds BluetoothLeService and calls onConnect. The service's broadcasts then drive the
 * receiver: on connect it sets mConnected and runs service discovery; once services are found, a
 * worker thread enables notifications and sends "A0". Each relay button sends "A0" and then its
 * own command, shows one progress ring and arms a 60-second timer whose runnable drops the link.
 * AppPreferences holds the state the parts share: the device address, the
 * "Connected"/"DisConnected" state and the valid-payment flag, which checkSubscription sets every
 * minute and onConnect reads.
 */
package com.solnolio.blerelay.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolio.blerelay.R;
import com.solnolio.blerelay.bluetooth.BluetoothLeService;
import com.solnolio.blerelay.utils.AppPreferences;
import com.solnolio.blerelay.utils.Webservice;
import com.budiyev.android.circularprogressbar.CircularProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
    private final int IMAGE_WIDTH = 240;
    private final int IMAGE_HEIGHT = 204;
    private final int SEND_MAX_BYTE = 20;
    private final float TURNED_OFF_ALPHA = 0.3f;
    private final float TURNED_ON_ALPHA = 1.0f;
    private final int REQUEST_CODE = 234;
    public static final int RESULT_LOGOUT = 1246;
    private TextView tvConnectDevice;
    private TextView tvConnectState;

    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private Button btnSearch;
    private Button btnR1Off;
    private Button btnR2Off;
    private Button btnR3Off;
    private Button btnAllOff;
    private Button btStripe;
    private CircularProgressBar pbHotButton;
    private CircularProgressBar pbColdButton;
    private CircularProgressBar pbAmbientButton;
    
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    
    private TextView tvMyDevice;
    private TextView tvConnectStateLabel;
    private TextView tvHot;
    private TextView tvCold;
    private TextView tvAmbient;
    private TextView tvPatPending;
    
    int send_count = 0;
    byte[] send_data = new byte[97925];

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * Set true only by a successful ACTION_GATT_CONNECTED broadcast and false on failure or
     * disconnect; SendBLE writes nothing while it is false.
     */
    private boolean mConnected = false;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothLeService mBluetoothLeService = null;
    private BluetoothGatt mBtGatt = null;
    private List<BluetoothGattService> mServiceList = null;
    /**
     * Becomes true once displayServices has fetched the service list, so discoveryBLE skips
     * discovery on a later call; the disconnect broadcast resets it so the next link discovers
     * again.
     */
    private boolean mServicesRdy = false;
    private boolean isBroadCastRegister = false;
    private int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private int progressBarPercentage = 0;
    /**
     * Created on the main thread with the activity, so every runnable posted here (the minute-long
     * subscription check and the three button timers) runs on the UI thread; onDestroy clears all
     * of them at once.
     */
    private Handler handler = new Handler();
    private Runnable hotButtonTimer;
    private Runnable coldButtonTimer;
    private Runnable ambientButtonTimer;
    private boolean stopFlag = false;
    /**
     * Lets the relay listeners update the screen even when SendBLE returns false; disconnect()
     * clears it.
     */
    private boolean fakeConnected = false;
    /**
     * Blocks subscriptionIsExpired from stacking a dialog each minute while the profile screen is
     * open; it is cleared when that screen is launched and set again in onActivityResult.
     */
    private boolean isHomeActivityInTheForeground = true;
    private Webservice webservice;

    private int MAX_LEN = 97925;
    /**
     * Service and write characteristic that SendBLE looks up on every send; enableNotifications
     * uses a sibling characteristic of the same service for incoming data.
     */
    private UUID mServiceUuuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private UUID mCharWriteUuuid = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    private static final String TAG = HomeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName(TAG);
        setContentView(R.layout.activity_home);
        super.onCreate(savedInstanceState);
        tvConnectDevice = (TextView) findViewById(R.id.tvConnectDevice);
        tvConnectState = (TextView) findViewById(R.id.tvConnectState);
        
        // prog bars
        pbHotButton = (CircularProgressBar) findViewById(R.id.home_pb_hot_button);
        pbColdButton = (CircularProgressBar) findViewById(R.id.home_pb_cold_button);
        pbAmbientButton = (CircularProgressBar) findViewById(R.id.home_pb_ambient_button);

        // tvs
        tvMyDevice = (TextView) findViewById(R.id.home_tv_my_device);
        tvConnectStateLabel = (TextView) findViewById(R.id.home_tv_connect_state);
        tvHot = (TextView) findViewById(R.id.home_tv_hot);
        tvCold = (TextView) findViewById(R.id.home_tv_cold);
        tvAmbient = (TextView) findViewById(R.id.home_tv_ambient);
        tvPatPending = (TextView) findViewById(R.id.home_tv_pat_pending);

        // Buttons and the timer runnables are created here, before any click or GATT event can use
        // them; initBLE may start a connection right away.
        requestLocationAccess();
        initButton();
        initBLE();
        setTimers();
        
        // Built before the first checkSubscription call, which needs it; the result arrives
        // asynchronously and later enables or disables the search button.
        webservice = new Webservice(this);
        checkSubscription();

        // Rechecks the subscription every 60 s. The runnable reposts itself on the activity's
        // handler, which onDestroy clears.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSubscription();
                handler.postDelayed(this, 60000);
            }
        }, 60000);

        // TYPEFACES ///////////////////////////////////////////////////////////////
        Typeface MEDIUM_GOTHAM = Typeface.createFromAsset(getAssets(), "font/gotham_medium.ttf");
        Typeface ULTRA_GOTHAM = Typeface.createFromAsset(getAssets(), "font/gotham_ultra.otf");

        // update the typefaces
        tvMyDevice.setTypeface(MEDIUM_GOTHAM);
        tvConnectDevice.setTypeface(MEDIUM_GOTHAM);
        tvConnectStateLabel.setTypeface(MEDIUM_GOTHAM);
        tvConnectState.setTypeface(MEDIUM_GOTHAM);
        tvHot.setTypeface(ULTRA_GOTHAM);
        tvCold.setTypeface(ULTRA_GOTHAM);
        tvAmbient.setTypeface(ULTRA_GOTHAM);
        tvPatPending.setTypeface(MEDIUM_GOTHAM);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if(item.getTitle().equals("Profile")) {
            isHomeActivityInTheForeground = false;
            Intent intent = new Intent(this, UserProfileActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        } else if (item.getTitle().equals("Fake Connect")) {
            Log.d(TAG, "Simulating bluetooth connection...");
            btnR1Off.setAlpha(TURNED_ON_ALPHA);
            btnR2Off.setAlpha(TURNED_ON_ALPHA);
            btnR3Off.setAlpha(TURNED_ON_ALPHA);
            tvConnectDevice.setText("Fake Device");
            tvConnectState.setText("CONNECTED");
            fakeConnected = true;

        } else {
            if (item.getTitle().equals("Email Support")) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@vendor.example"});
                try {
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
            // Reached for "Email Support" too, after the chooser is started, so the base class
            // still sees that item.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the menu items
        menu.add(0, 0, 0, "Profile").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 0, 0, "Email Support").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    /**
     * Below Android 6.0 permissions are granted at install, so the method returns at once there.
     */
    @TargetApi(Build.VERSION_CODES.M) private void requestLocationAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect ECOSmartPen");
            builder.setPositiveButton(android.R.string.ok, null);
            // The system request is issued on dismissal, so it follows the explanation whether the
            // user taps OK or dismisses the dialog another way.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}
                            , PERMISSION_REQUEST_COARSE_LOCATION);
                }

            });
            builder.show();
        }
    }

    /**
     * Reads the saved device, registers the receiver once and, if no BluetoothLeService instance
     * exists yet, starts and binds one before trying to connect.
     */
    private void initBLE() {

        mDeviceName = AppPreferences.getInstance(this).getDeviceName();
        mDeviceAddress = AppPreferences.getInstance(this).getDeviceAddress();

        // The exact strings "DisConnected" and "Connected" matter: onDestroy compares the saved
        // state with "Connected" to decide whether to disconnect.
        AppPreferences.getInstance(this).saveDeviceState("DisConnected");

        tvConnectDevice.setText(mDeviceName);
        

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // The flag keeps a second call from registering the same receiver twice; onDestroy
        // unregisters it.
        if (!isBroadCastRegister) {
            // From Android 13 this overload takes an export flag; RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps out, while system broadcasts such as the adapter state
            // still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcast, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcast, makeGattUpdateIntentFilter());
            }
            isBroadCastRegister = true;
        }

        // When a running instance is found it is reused with no binding; otherwise
        // startBluetoothLeService binds asynchronously, and the connection then starts from
        // onServiceConnected.
        mBluetoothLeService = BluetoothLeService.getInstance();

        if (mBluetoothLeService == null) {
            startBluetoothLeService();
        }

        // Does nothing when the service is still null, which is the case right after binding
        // starts; onServiceConnected makes the connect call in that case.
        ConnectESP();
    }

    private void initButton() {
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnR1Off = (Button) findViewById(R.id.btnRelay1OFF);
        btnR2Off = (Button) findViewById(R.id.btnRelay2OFF);
        btnR3Off = (Button) findViewById(R.id.btnRelay3OFF);
        btnAllOff = (Button) findViewById(R.id.btnRelayallOFF);
        btnSearch.setOnClickListener(btnSearchListener);
        btnR1Off.setOnClickListener(btnR1OffListener);
        btnR2Off.setOnClickListener(btnR2OffListener);
        btnR3Off.setOnClickListener(btnR3OffListener);
        btnAllOff.setOnClickListener(btnAllOffListener);
    }

    /**
     * Requires a saved address and a service; shows a blocking progress dialog, starts the connect
     * and hides the dialog after 12 s however the attempt ends.
     */
    private void ConnectESP() {
        if (!(mDeviceAddress.isEmpty()) && mBluetoothLeService != null) {
            showProgressDialog(HomeActivity.this, false);
            onConnect();
            // A new Handler on the main thread; the activity's own handler is not used, so
            // onDestroy does not cancel this delayed hide.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                }
            }, 12000);
        }
    }

    View.OnClickListener btnSearchListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getBaseContext(), DeviceScanActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener btnR1OnListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(SendBLE("R11".getBytes())) {
                btnR1Off.setAlpha(TURNED_OFF_ALPHA);
            }
        }
    };

    View.OnClickListener btnR2OnListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(SendBLE("R21".getBytes())) {
                btnR2Off.setAlpha(TURNED_OFF_ALPHA);
            }
        }
    };

    View.OnClickListener btnR3OnListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(SendBLE("R31".getBytes())) {
                btnR3Off.setAlpha(TURNED_OFF_ALPHA);
            }
        }
    };

    View.OnClickListener btnAllOnListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (SendBLE ("A1".getBytes())) {
                btnR1Off.setAlpha(TURNED_OFF_ALPHA);
                btnR2Off.setAlpha(TURNED_OFF_ALPHA);
                btnR3Off.setAlpha(TURNED_OFF_ALPHA);
            }
        }
    };

    /**
     * Starts the 60-second "hot" session on relay 1. Only this ring stays visible and only
     * hotButtonTimer stays armed, so pressing another relay within the minute replaces the session
     * instead of adding to it.
     */
    View.OnClickListener btnR1OffListener = new View.OnClickListener() {
        public void onClick(View v) {
            // "A0" goes out first and its result is ignored; only the "R11" write decides whether
            // the screen changes.
            SendBLE("A0".getBytes());
            // SendBLE returns false when not connected, so with no real link the UI changes only
            // in fake-connect mode.
            if(SendBLE("R11".getBytes()) || fakeConnected) {
                btnR1Off.setAlpha(TURNED_ON_ALPHA);
                btnR2Off.setAlpha(TURNED_OFF_ALPHA);
                btnR3Off.setAlpha(TURNED_OFF_ALPHA);
                pbHotButton.setVisibility(View.VISIBLE);
                pbColdButton.setVisibility(View.INVISIBLE);
                pbAmbientButton.setVisibility(View.INVISIBLE);
                pbHotButton.setProgress(100f);
                // Turning animation off before zeroing makes the other rings jump to empty instead
                // of animating down; animation is turned back on so the next fill animates.
                pbColdButton.setAnimateProgress(false);
                pbColdButton.setProgress(0f);
                pbColdButton.setAnimateProgress(true);
                pbAmbientButton.setAnimateProgress(false);
                pbAmbientButton.setProgress(0f);
                pbAmbientButton.setAnimateProgress(true);
                // All three timers are cleared before the new one is posted, so e.g. pressing
                // relay 1 at 0 s and relay 2 at 30 s leaves only the cold timer, firing at 90 s.
                handler.removeCallbacks(hotButtonTimer);
                handler.removeCallbacks(coldButtonTimer);
                handler.removeCallbacks(ambientButtonTimer);
                handler.postDelayed(hotButtonTimer, 60000);
            }
        }
    };

    /**
     * Same sequence as relay 1 but sends "R21", fills the cold ring and arms coldButtonTimer.
     */
    View.OnClickListener btnR2OffListener = new View.OnClickListener() {
        public void onClick(View v) {
            SendBLE("A0".getBytes());
            if(SendBLE("R21".getBytes()) || fakeConnected) {
                btnR1Off.setAlpha(TURNED_OFF_ALPHA);
                btnR2Off.setAlpha(TURNED_ON_ALPHA);
                btnR3Off.setAlpha(TURNED_OFF_ALPHA);
                pbColdButton.setVisibility(View.VISIBLE);
                pbHotButton.setVisibility(View.INVISIBLE);
                pbAmbientButton.setVisibility(View.INVISIBLE);
                pbColdButton.setProgress(100f);
                pbHotButton.setAnimateProgress(false);
                pbHotButton.setProgress(0f);
                pbHotButton.setAnimateProgress(true);
                pbAmbientButton.setAnimateProgress(false);
                pbAmbientButton.setProgress(0f);
                pbAmbientButton.setAnimateProgress(true);
                handler.removeCallbacks(hotButtonTimer);
                handler.removeCallbacks(coldButtonTimer);
                handler.removeCallbacks(ambientButtonTimer);
                handler.postDelayed(coldButtonTimer, 60000);
            }
        }
    };

    /**
     * Same sequence as relay 1 but sends "R31", fills the ambient ring and arms
     * ambientButtonTimer.
     */
    View.OnClickListener btnR3OffListener = new View.OnClickListener() {
        public void onClick(View v) {
            SendBLE("A0".getBytes());
            if(SendBLE("R31".getBytes()) || fakeConnected) {
                btnR1Off.setAlpha(TURNED_OFF_ALPHA);
                btnR2Off.setAlpha(TURNED_OFF_ALPHA);
                btnR3Off.setAlpha(TURNED_ON_ALPHA);
                pbAmbientButton.setVisibility(View.VISIBLE);
                pbHotButton.setVisibility(View.INVISIBLE);
                pbColdButton.setVisibility(View.INVISIBLE);
                pbAmbientButton.setProgress(100f);
                pbColdButton.setAnimateProgress(false);
                pbColdButton.setProgress(0f);
                pbColdButton.setAnimateProgress(true);
                pbHotButton.setAnimateProgress(false);
                pbHotButton.setProgress(0f);
                pbHotButton.setAnimateProgress(true);
                handler.removeCallbacks(hotButtonTimer);
                handler.removeCallbacks(coldButtonTimer);
                handler.removeCallbacks(ambientButtonTimer);
                handler.postDelayed(ambientButtonTimer, 60000);
            }
        }
    };

    /**
     * Dims all three buttons only when the "A0" write was issued; running timers and rings are
     * left as they are.
     */
    View.OnClickListener btnAllOffListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (SendBLE ("A0".getBytes())) {
                btnR1Off.setAlpha(TURNED_OFF_ALPHA);
                btnR2Off.setAlpha(TURNED_OFF_ALPHA);
                btnR3Off.setAlpha(TURNED_OFF_ALPHA);
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A service that cannot initialize makes the screen close, since every Bluetooth path
            // here goes through it.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize BluetoothLeService");
                finish();
            } else {
                int result = mBluetoothLeService.numConnectedDevices();
                if (result > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else {
                    Log.i(TAG, "BluetoothLeService connected");
                    // Connects automatically only when a device address was saved, and shows the
                    // progress dialog that the GATT broadcasts later hide.
                    if ((mBluetoothLeService != null) && !(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress().isEmpty())) {
                        showProgressDialog(HomeActivity.this, false);
                        onConnect();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only called when the service's process dies unexpectedly; afterwards ConnectESP and
            // onConnect's callers see null.
            mBluetoothLeService = null;
            Log.i(TAG, "BluetoothLeService disconnected");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        isHomeActivityInTheForeground = true;
        if (requestCode == REQUEST_CODE && resultCode == RESULT_LOGOUT) {
            finish();
        }

    }

    /**
     * Gets the GATT from the service. When the service holds no services yet it starts discovery,
     * whose result comes back as ACTION_GATT_SERVICES_DISCOVERED; otherwise it uses the cached
     * list straight away, and in that path the receiver's initial "A0" write is not sent.
     */
    private void discoveryBLE() {

        mServiceList = new ArrayList<BluetoothGattService>();

        mBtGatt = BluetoothLeService.getBtGatt();
        Log.e(TAG, "Find service");
        if (mServicesRdy == false) {
            if (mBtGatt != null) {
                // getNumServices() of 0 means discovery has not finished for this GATT.
                if (mBluetoothLeService.getNumServices() == 0)
                    discoverServices();
                else
                    displayServices();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDeviceName = AppPreferences.getInstance(HomeActivity.this).getDeviceName();
        tvConnectDevice.setText(mDeviceName);
        btnR1Off.setAlpha(TURNED_OFF_ALPHA);
        btnR2Off.setAlpha(TURNED_OFF_ALPHA);
        btnR3Off.setAlpha(TURNED_OFF_ALPHA);
        // Ensures a dialog left open by a connect attempt closes at most 12 s after resuming.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        }, 12000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, including the
        // self-reposting subscription check.
        handler.removeCallbacksAndMessages(null);
        isHomeActivityInTheForeground = false;
        unregisterReceiver(broadcast);
        if (mBluetoothLeService != null) {
            // Relies on the state the receiver saved, so a link whose disconnect broadcast already
            // arrived is not disconnected twice.
            if (AppPreferences.getInstance(this).getDeviceState().equals("Connected")) {
                mBluetoothLeService.disconnect(AppPreferences.getInstance(this).getDeviceAddress());
            }
            mBluetoothLeService.close();
            // unbindService throws IllegalArgumentException when this activity never bound, as
            // when initBLE reused an existing instance; the catch absorbs that.
            try {
                unbindService(mServiceConnection);
            }catch (Exception ex){

            }
        }
        mBluetoothLeService = null;
    }

    /**
     * Does nothing unless an address is saved and checkSubscription has recorded a valid payment
     * method. It toggles the link: a connected device is disconnected, a disconnected one is
     * connected, and any transitional state only shows a toast.
     */
    private void onConnect() {
        if (!(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress().isEmpty()) && AppPreferences.getInstance(HomeActivity.this).getUserHasValidPaymentMethod()) {

            boolean status = false;
            // The BluetoothDevice is looked up once and cached, so a later change of the saved
            // address does not replace it here.
            if (null == mBluetoothDevice) {
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress());
            }
            // Asks the system for the GATT state of this device, across all apps and not only this
            // one's connection.
            final int connState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
            switch (connState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (null != mBluetoothDevice) {
                        mBluetoothLeService.disconnect(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress());
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    status = mBluetoothLeService.connect(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress());
                    if (!status) {
                        showToastShort(HomeActivity.this, "Connect failed");
                    }
                    break;
                default:
                    showToastShort(HomeActivity.this, "Device busy (connecting/disconnecting)");
                    break;
            }
        }
    }

    /**
     * startService before bindService keeps the service running after this activity unbinds;
     * BIND_AUTO_CREATE creates it if it is not already running.
     */
    private void startBluetoothLeService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        startService(bindIntent);
        boolean bindRes = bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (bindRes)
            Log.d(TAG, "BluetoothLeService - success");
        else {
            showToastShort(this, "Bind to BluetoothLeService failed");
            finish();
        }
    }

    /**
     * The ti.android.ble.common strings must match the actions and extras BluetoothLeService
     * broadcasts, or the receiver never sees them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_CONNECTED");
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_NOTIFY");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_WRITE");
        intentFilter.addAction("ti.android.ble.common.ACTION_DATA_READ");
        intentFilter.addAction("Child_On");
        intentFilter.addAction("Child_Off");
        intentFilter.addAction("SignOut");
        return intentFilter;
    }

    private void onCharacteristicWrite(String strUuid, int status) {

    }

    private void onCharacteristicChanged(String strUuid, byte[] value) {
        Log.d(TAG, "onCharacteristicChanged: " + strUuid);
    }

    public void ProcessingData(byte[] data) {

    }

    private void onCharacteristicsRead(String strUuid, byte[] value, int status) {
        Log.i(TAG, "onCharacteristicsRead: " + strUuid);
    }

    /**
     * Takes a string resource id and resolves it through getResources() before showing it.
     */
    public void showToastShort(Context context, int message) {
        Toast.makeText(context, getResources().getString(message), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showToastShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * discoverServices only starts an asynchronous scan; true means it was accepted and the list
     * is cleared until the discovered broadcast arrives, while false drops the link.
     */
    private void discoverServices() {
        if (mBtGatt.discoverServices()) {
            Log.i(TAG, "START SERVICE DISCOVERY");
            mServiceList.clear();
        } else {
            mBluetoothLeService.disconnect(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress());
        }
    }

    /**
     * Sets the ready flag before fetching so a failure can clear it again; on success it hides the
     * dialog and enables notifications, on an exception it disconnects.
     */
    private void displayServices() {
        mServicesRdy = true;
        try {
            mServiceList = mBluetoothLeService.getSupportedGattServices();
        } catch (Exception e) {
            e.printStackTrace();
            mServicesRdy = false;
        }
        if (mServicesRdy) {
            hideProgressDialog();
            enableNotifications(true);
        } else {
            mBluetoothLeService.disconnect(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress());
        }
    }

    /**
     * Turns on notifications for the data characteristic and then, if present, the battery
     * characteristic, and reads the battery once. If the main service or its data characteristic
     * is missing, it returns before the battery part.
     */
    private void enableNotifications(boolean enable) {

        UUID mServiceUuuid, mServiceDataUuuid;
        mServiceUuuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
        mServiceDataUuuid = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

        BluetoothGattService curService = mBtGatt.getService(mServiceUuuid);
        if (null == curService) {
            Log.e(TAG, "current Service null");
            return;
        } else {
            BluetoothGattCharacteristic characteristic = curService.getCharacteristic(mServiceDataUuuid);
            if (null == characteristic) {
                Log.e(TAG, "current characteristic null");
                return;
            }

            // This call only sets local notification routing; the peripheral starts sending only
            // after the descriptor writes below.
            mBluetoothLeService.setCharacteristicNotification(characteristic, enable);
            mBluetoothLeService.waitIdle(3000);
            List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
            for (int i = 0; i < list.size(); i++) {
                BluetoothGattDescriptor desc = list.get(i);
                // Writes the notification-enable value to every descriptor of the characteristic,
                // one write per descriptor.
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBtGatt.writeDescriptor(desc);
            }
        }

        // Battery Services
        UUID mBatteryServiceUuuid, mBatteryCharWriteUuuid;
        Log.e(TAG, "Battery Services....");
        mBatteryServiceUuuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
        mBatteryCharWriteUuuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

        // A device without this service skips the battery setup with a log entry and no error.
        curService = mBtGatt.getService(mBatteryServiceUuuid);
        if (null == curService) {
            Log.e(TAG, "current bat Service null");
        } else {
            BluetoothGattCharacteristic characteristic = curService.getCharacteristic(mBatteryCharWriteUuuid);
            if (null == characteristic) {
                Log.e(TAG, "current bat characteristic null");
                return;
            }

            mBluetoothLeService.setCharacteristicNotification(characteristic, enable);
            mBluetoothLeService.waitIdle(3000);
            List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
            for (int i = 0; i < list.size(); i++) {
                BluetoothGattDescriptor desc = list.get(i);
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBtGatt.writeDescriptor(desc);
            }
            // Waits 2 s for the descriptor writes before the read; in the discovered-broadcast
            // path this runs on the worker thread.
            SystemClock.sleep(2000);
            readBattery();
        }

    }

    /**
     * Encodes each byte as two uppercase hex digits and a space, three characters per byte; "A0"
     * becomes "41 30 " including the trailing space, and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 3];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0–255, so 0xF0 (-16) gives index 15 for
            // the high nibble instead of a negative index.
            v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * The last characteristic SendBLE wrote to, reused by SendNextBLE.
     */
    BluetoothGattCharacteristic myCh;

    /**
     * Returns true only when connected and the service and write characteristic were both found;
     * each missing-object case, except not being connected, disconnects. True means the write was
     * handed to the service, not that the peripheral acknowledged it.
     */
    public boolean SendBLE(byte[] data) {
        boolean result = false;
        if (mConnected) {
            Log.e(TAG, "Send Data:" + bytesToHex(data));
            if (null == mBtGatt) {
                Log.e(TAG, "mBluetoothGatt null");
                mBluetoothLeService.disconnect(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress());
            } else {
                BluetoothGattService curService = mBtGatt.getService(mServiceUuuid);
                if (null == curService) {
                    Log.e(TAG, "current Service null");
                    mBluetoothLeService.disconnect(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress());
                } else {
                    BluetoothGattCharacteristic characteristic = curService.getCharacteristic(mCharWriteUuuid);
                    if (null == characteristic) {
                        Log.e(TAG, "current characteristic null");
                        mBluetoothLeService.disconnect(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress());
                    } else {

                        characteristic.setValue(data);
                        myCh = characteristic;

                        // waitIdle(300) lets this write finish before the next one, which matters
                        // because the relay listeners write "A0" and a relay command back to back.
                        mBluetoothLeService.writeCharacteristic(characteristic);
                        mBluetoothLeService.waitIdle(300);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Must follow at least one successful SendBLE, because it writes to myCh without checking the
     * connection; its shorter 40 ms wait suits consecutive chunks.
     */
    public void SendNextBLE(byte[] data) {
        Log.e(TAG, "Send Data:" + bytesToHex(data));
        myCh.setValue(data);
        mBluetoothLeService.writeCharacteristic(myCh);
        mBluetoothLeService.waitIdle(40);
    }

    /**
     * Starts a read of the battery characteristic; the value arrives later as ACTION_DATA_READ,
     * which only logs the UUID.
     */
    public void readBattery() {
        UUID mBatteryServiceUuuid, mBatteryCharWriteUuuid;
        mBatteryServiceUuuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
        mBatteryCharWriteUuuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        // This local shadows the field and takes the service's current GATT, so the read does not
        // depend on discoveryBLE having run.
        BluetoothGatt mBtGatt = BluetoothLeService.getBtGatt();
        if (null == mBtGatt) {
            Log.e(TAG, "mBluetoothGatt null");
        } else {
            BluetoothGattService curService = mBtGatt.getService(mBatteryServiceUuuid);
            if (null == curService) {
                Log.e(TAG, "current Service null");
            } else {
                BluetoothGattCharacteristic characteristic = curService.getCharacteristic(mBatteryCharWriteUuuid);
                if (null == characteristic) {
                    Log.e(TAG, "current characteristic null");
                } else {
                    mBluetoothLeService.readCharacteristic(characteristic);
                    mBluetoothLeService.waitIdle(300);
                }
            }
        }
    }

    /**
     * Each timer, when it fires after 60 s, cancels the other two, empties and hides its ring
     * without animation, and calls disconnect(), ending the session on screen and on the link.
     */
    private void setTimers() {

        // A press removes every pending timer before posting its own, so only the last press's
        // timer ends the session.
        hotButtonTimer = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(coldButtonTimer);
                handler.removeCallbacks(ambientButtonTimer);
                pbHotButton.setVisibility(View.INVISIBLE);
                pbHotButton.setAnimateProgress(false);
                pbHotButton.setProgress(0f);
                pbHotButton.setAnimateProgress(true);
                disconnect();
            }
        };

        coldButtonTimer = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(hotButtonTimer);
                handler.removeCallbacks(ambientButtonTimer);
                pbColdButton.setVisibility(View.INVISIBLE);
                pbColdButton.setAnimateProgress(false);
                pbColdButton.setProgress(0f);
                pbColdButton.setAnimateProgress(true);
                disconnect();
            }
        };

        ambientButtonTimer = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(coldButtonTimer);
                handler.removeCallbacks(hotButtonTimer);
                pbAmbientButton.setVisibility(View.INVISIBLE);
                pbAmbientButton.setAnimateProgress(false);
                pbAmbientButton.setProgress(0f);
                pbAmbientButton.setAnimateProgress(true);
                disconnect();
            }
        };

    }

    /**
     * Resets the screen to the disconnected look and clears fake mode, then ends the real link
     * only when the system reports the cached device as connected.
     */
    private void disconnect() {
        // Disable buttons
        btnR1Off.setAlpha(TURNED_OFF_ALPHA);
        btnR2Off.setAlpha(TURNED_OFF_ALPHA);
        btnR3Off.setAlpha(TURNED_OFF_ALPHA);
        tvConnectDevice.setText("[]");
        tvConnectState.setText("DISCONNECTED");

        fakeConnected = false;

        // DISCONNECT the actual bluetooth connection if one exists.
        int connState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
        // The device null check comes after the state query, so getConnectionState receives the
        // cached device as it is.
        if(connState == BluetoothProfile.STATE_CONNECTED && null != mBluetoothDevice) {
            mBluetoothLeService.disconnect(AppPreferences.getInstance(HomeActivity.this).getDeviceAddress());
        }
    }

    /**
     * Asks the web service for the user's status and records whether the payment method is valid;
     * failures only print a stack trace and leave the previous state in place.
     */
    private void checkSubscription() {
        webservice.getUser(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls this on a background thread; the body is read there once, since
                // string() consumes it, and the UI work moves to the main thread.
                final String responseString = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A missing "status" key makes getString throw, and the catch below
                            // leaves everything unchanged.
                            JSONObject responseJson = new JSONObject(responseString);
                            String status = responseJson.getString("status");
                            // A JSON null is returned by getString as the text "null", so it is
                            // handled the same as an expired subscription.
                            if (null == status || status.equals("null")) {
                                subscriptionIsExpired();
                            }
                            else if (status.equals("subscription_cancelled") || status.equals("subscription_failed")) {
                                subscriptionIsExpired();
                            } else {
                                // Any other status, with "subscription_cancelled" and
                                // "subscription_failed" excepted, counts as valid and re-enables
                                // scanning and connecting.
                                btnSearch.setEnabled(true);
                                AppPreferences.getInstance(HomeActivity.this).setUserHasValidPaymentMethod(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Offers a dialog leading to the profile screen while this screen is in front, and always
     * disables scanning and clears the payment flag, which makes onConnect do nothing until a
     * later check succeeds.
     */
    private void subscriptionIsExpired() {
        Log.d(TAG, "Subscription is expired");
        // Shows the dialog only in the foreground; the state change below still happens when it is
        // hidden.
        if (isHomeActivityInTheForeground) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sorry");
            builder.setMessage("Your payment method is invalid. Please change your payment method to continue using the app.");
            builder.setPositiveButton("Change Payment Method", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(HomeActivity.this, UserProfileActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                    isHomeActivityInTheForeground = false;
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
        // Clearing the saved flag also stops an automatic connect on the next launch until a check
        // passes.
        btnSearch.setEnabled(false);
        AppPreferences.getInstance(HomeActivity.this).setUserHasValidPaymentMethod(false);
    }

    /**
     * Runs on the main thread for each broadcast matching makeGattUpdateIntentFilter; the actions
     * come from the Bluetooth adapter and from BluetoothLeService.
     */
    public BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The default here is GATT_SUCCESS, so a services-discovered broadcast without a
            // status extra counts as success; the connect and disconnect branches read it again
            // with GATT_FAILURE as the default.
            int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Reads the adapter's current state instead of the intent extra; turning Bluetooth
                // on restarts the service, turning it off closes the screen.
                switch (mBluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_ON:
                        startBluetoothLeService();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(context, R.string.app_closing, Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    default:
                        Log.w(TAG, "Action STATE CHANGED not processed ");
                        break;
                }
            } else if ("ti.android.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
                // With GATT_FAILURE as the default, a connect broadcast lacking the status extra
                // takes the failure branch.
                status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Pauses 500 ms on the main thread before recording the connection and
                    // starting discovery.
                    SystemClock.sleep(500);
                    AppPreferences.getInstance(HomeActivity.this).saveDeviceState("Connected");
                    showToastShort(HomeActivity.this, "Device Connected");
                    tvConnectState.setText("Connected");
                    // Must be set before discoveryBLE, because the "A0" write sent after discovery
                    // needs it.
                    mConnected = true;
                    discoveryBLE();
                } else {
                    showToastShort(HomeActivity.this, "Connect failed. Status: " + status);
                    tvConnectState.setText("Disconnected");
                    mConnected = false;
                    hideProgressDialog();
                }

            } else if ("ti.android.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
                status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
                hideProgressDialog();
                showToastShort(HomeActivity.this, "Disconnected");
                tvConnectState.setText("Disconnected");
                // Clearing the connection flag stops further writes; send_count returns to zero
                // for the next link.
                mConnected = false;
                send_count = 0;

                AppPreferences.getInstance(HomeActivity.this).saveDeviceState("DisConnected");
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.close();
                }
                // Reset after the service closes the GATT so the next connection discovers
                // services from scratch.
                mServicesRdy = false;
            }

            // Reached when discoveryBLE had to start discovery. displayServices runs first and
            // enables notifications, and only then is the first command written. Their waits run on
            // a worker thread, so the main thread is not blocked; the buttons change on the main one.
            if ("ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Any status other than GATT_SUCCESS only shows a toast, leaving the link up with
                // no notifications enabled.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Closing the screen or losing the link meanwhile closes the GATT, which
                            // ends this setup with an exception.
                            try {
                                displayServices();
                                SystemClock.sleep(500);
                                // send A0 turnOff button
                                if (SendBLE("A0".getBytes())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnR1Off.setAlpha(TURNED_OFF_ALPHA);
                                            btnR2Off.setAlpha(TURNED_OFF_ALPHA);
                                            btnR3Off.setAlpha(TURNED_OFF_ALPHA);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else
                    Toast.makeText(getApplication(), "Service discovery failed", Toast.LENGTH_LONG).show();
            } else if ("ti.android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
                // Incoming notification data is only passed on for logging; the bytes are not used
                // here.
                byte[] data = intent.getByteArrayExtra("ti.android.ble.common.EXTRA_DATA");
                String uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
                onCharacteristicChanged(uuidStr, data);

            } else if ("ti.android.ble.common.ACTION_DATA_WRITE".equals(action)) {
                // Write confirmations are passed to onCharacteristicWrite along with the status
                // read at the top.
                String uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
                onCharacteristicWrite(uuidStr, status);
            } else if ("ti.android.ble.common.ACTION_DATA_READ".equals(action)) {
                String uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
                byte[] data = intent.getByteArrayExtra("ti.android.ble.common.EXTRA_DATA");
                onCharacteristicsRead(uuidStr, data, status);
            } else {
                Log.w(TAG, "Unknown action: " + action);
            }
        }
    };
}
