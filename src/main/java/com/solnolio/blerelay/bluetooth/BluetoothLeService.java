/*
 * Wraps one GATT connection in a bound Service and turns the platform's GATT callbacks into
 * broadcasts, limited to this package, that carry status, UUID and value. The service and its
 * BluetoothGatt live in static fields, so code without a binding reaches them through getInstance
 * and getBtGatt. The instance is null outside onCreate to onDestroy, and the GATT is null until
 * connect and after close. initialize must run before connect. connect closes any earlier link
 * first, so only one GATT is held at a time. Reads and writes set a busy flag that their callback
 * clears, and waitIdle polls that flag.
 */
package com.solnolio.blerelay.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * Holds the GATT link to the relay device. Its callbacks are sent to this app as the
 * "ti.android.ble.common" broadcasts that HomeActivity handles.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    public static final String ACTION_GATT_CONNECTED = "ti.android.ble.common.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "ti.android.ble.common.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_NOTIFY = "ti.android.ble.common.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_WRITE = "ti.android.ble.common.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_READ = "ti.android.ble.common.ACTION_DATA_READ";
    public static final String EXTRA_STATUS = "ti.android.ble.common.EXTRA_STATUS";
    public static final String EXTRA_UUID = "ti.android.ble.common.EXTRA_UUID";
    public static final String EXTRA_DATA = "ti.android.ble.common.EXTRA_DATA";

    /**
     * Static so other classes can reach the running service without binding; onDestroy clears it.
     */
    private static BluetoothLeService mThis = null;
    /**
     * Shared with getBtGatt callers; connect replaces it and close sets it to null.
     */
    private static BluetoothGatt mBluetoothGatt = null;

    private final IBinder binder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBtAdapter;
    // True from a GATT read or write until its callback comes.
    private volatile boolean mBusy = false;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public static BluetoothLeService getInstance() {
        return mThis;
    }

    public static BluetoothGatt getBtGatt() {
        return mBluetoothGatt;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
    }

    @Override
    public void onDestroy() {
        close();
        mThis = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Must run before connect or numConnectedDevices. It returns false when the device has no
     * Bluetooth adapter, and connect then refuses every address.
     */
    public boolean initialize() {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
        return mBtAdapter != null;
    }

    public boolean connect(String address) {
        // checkBluetoothAddress needs an uppercase, colon-separated address, so a lowercase one is
        // refused here.
        if (mBtAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "Cannot connect to " + address);
            return false;
        }
        // Drops any earlier link first, so the callbacks and the static handle belong only to the
        // new device.
        close();
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        // autoConnect false makes one direct attempt. The result comes later through
        // onConnectionStateChange as a broadcast; the return value says only whether the attempt
        // started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
        return mBluetoothGatt != null;
    }

    public void disconnect(String address) {
        // Ignores any other address. disconnect keeps the GATT object; only close releases it.
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(address)) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Once this is null, getNumServices returns 0 and disconnect does nothing.
            mBluetoothGatt = null;
        }
    }

    public int numConnectedDevices() {
        // Counts the devices the system lists as GATT-connected; mBluetoothManager is set only by
        // initialize.
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
    }

    public int getNumServices() {
        // Returns 0 both with no link and before service discovery has filled the list.
        return mBluetoothGatt == null ? 0 : mBluetoothGatt.getServices().size();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt.getServices();
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Raised before the call, so a callback that arrives very quickly still leaves the flag
        // cleared rather than set after it.
        mBusy = true;
        boolean started = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!started) {
            // A refused request gets no callback, so the flag is cleared here; otherwise waitIdle
            // would wait out its full time.
            mBusy = false;
        }
        return started;
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Set before the call for the same reason as in writeCharacteristic.
        mBusy = true;
        boolean started = mBluetoothGatt.readCharacteristic(characteristic);
        if (!started) {
            mBusy = false;
        }
        return started;
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
    }

    /**
     * Waits until the last read or write has had its callback, or ms have passed.
     */
    public boolean waitIdle(int ms) {
        // For example, waitIdle(500) checks every 10 ms. It returns true about 10 ms after the
        // callback, or false after 500 ms if no callback came.
        long end = SystemClock.uptimeMillis() + ms;
        while (mBusy && SystemClock.uptimeMillis() < end) {
            SystemClock.sleep(10);
        }
        return !mBusy;
    }

    private void broadcastUpdate(String action, int status) {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra(EXTRA_STATUS, status));
    }

    /**
     * EXTRA_DATA carries the characteristic's value as it is when the broadcast is sent.
     */
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic, int status) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_UUID, characteristic.getUuid().toString())
                .putExtra(EXTRA_DATA, characteristic.getValue()));
    }

    private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting, are not broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications come with no status, so GATT_SUCCESS is sent.
            broadcastUpdate(ACTION_DATA_NOTIFY, characteristic, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Cleared before broadcasting, so a receiver can start its next operation at once.
            mBusy = false;
            broadcastUpdate(ACTION_DATA_READ, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mBusy = false;
            broadcastUpdate(ACTION_DATA_WRITE, characteristic, status);
        }
    };
}
