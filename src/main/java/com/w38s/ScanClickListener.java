/*
 * Starts a Bluetooth device scan for the picker dialog when the scan button is clicked. It
 * registers a new DeviceFoundReceiver for found, started and finished broadcasts, then restarts
 * discovery on the activity's adapter.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class ScanClickListener implements View.OnClickListener {
    final BluetoothPickerDialog picker;
    final Button scanButton;

    ScanClickListener(BluetoothPickerDialog picker, Button scanButton) {
        this.picker = picker;
        this.scanButton = scanButton;
    }

    @Override
    public void onClick(View view) {
        // A receiver is registered before discovery starts, so the DISCOVERY_STARTED broadcast
        // that disables the button is caught.
        BroadcastReceiver receiver = new DeviceFoundReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        picker.activity.registerReceiver(receiver, filter);
        // Any discovery already in progress is cancelled, then a new one is started.
        if (picker.activity.bluetoothHelper.getAdapter().isDiscovering()) picker.activity.bluetoothHelper.getAdapter().cancelDiscovery();
        picker.activity.bluetoothHelper.getAdapter().startDiscovery();
    }
}
