package fmi.engineering.software.twoplay.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fmi.engineering.software.twoplay.R;

import static fmi.engineering.software.twoplay.constants.Constants.BROADCAST_MESSAGE_CLOSE;

/**
 * Device picker for the two-device game: the paired devices and, after a scan, the ones that
 * discovery finds. A tap returns the device's address to the game, which connects to it and moves
 * first. The game closes this list with a BROADCAST_MESSAGE_CLOSE broadcast when the other phone
 * connects first.
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    // Each row ends with the device's address, which is always 17 characters long.
    private static final int ADDRESS_LENGTH = 17;

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> devices;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }

        ListView list = (ListView) findViewById(R.id.devices);
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBtAdapter.cancelDiscovery();
                String row = devices.getItem(position);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.length() - ADDRESS_LENGTH));
                // The side that connects moves first.
                intent.putExtra("player_number", 1);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BROADCAST_MESSAGE_CLOSE);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    public void scan(View view) {
        mBtAdapter.cancelDiscovery();
        mBtAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        devices.add(device.getName() + "\n" + device.getAddress());
    }
}
