/*
 * Lists nearby BLE devices from a scan that starts in onCreate and stops when a device is picked
 * or the screen is destroyed. Each device is stored in deviceList and its label in the adapter at
 * the same time, so a row's position also indexes its device. Picking a row saves the device's
 * name and address to AppPreferences. If the service is running and the user has a valid payment
 * method, it also asks BluetoothLeService to connect, then closes the screen.
 */
package com.solnolio.blerelay.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnolio.blerelay.R;
import com.solnolio.blerelay.bluetooth.BluetoothLeService;
import com.solnolio.blerelay.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanActivity extends AppCompatActivity
{
    private ListView listView;
    private ArrayAdapter<String> adapter;

    /**
     * Kept in the same order as the adapter's rows; onItemClick depends on position i matching in
     * both.
     */
    private final List<BluetoothDevice> deviceList = new ArrayList<>();

    private BluetoothLeScanner scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        listView = (ListView)findViewById(R.id.device_scan_lv);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);

        setActions();

        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        // No scanner while Bluetooth is off
        if (scanner != null)
        {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (scanner != null)
        {
            // Covers leaving without a pick, when the scan is still running.
            scanner.stopScan(scanCallback);
        }
    }

    // Each device is listed once, by its name, else its address
    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice device = result.getDevice();
            // BluetoothDevice equality compares addresses, so repeated advertisements from one
            // device add no new row.
            if (!deviceList.contains(device))
            {
                deviceList.add(device);
                adapter.add(getDeviceName(device));
            }
        }
    };

    private String getDeviceName(BluetoothDevice device)
    {
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    private void setActions()
    {
        // Device onclick listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // A click needs a listed row, and rows come only from a running scan, so scanner
                // is set here.
                scanner.stopScan(scanCallback);

                BluetoothDevice device = deviceList.get(i);
                AppPreferences preferences = AppPreferences.getInstance(DeviceScanActivity.this);
                // Saved even when no connection is started below, so the choice is kept for later.
                preferences.setDeviceName(getDeviceName(device));
                preferences.setDeviceAddress(device.getAddress());

                // Connects only with a valid payment method, as HomeActivity does
                BluetoothLeService service = BluetoothLeService.getInstance();
                if (service != null && preferences.getUserHasValidPaymentMethod())
                {
                    service.connect(device.getAddress());
                }

                // Closes whether or not a connection was started.
                finish();
            }
        });
    }
}
