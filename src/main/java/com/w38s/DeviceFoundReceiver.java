/*
 * Reacts to Bluetooth discovery broadcasts for a scan started by ScanClickListener. When discovery
 * starts it disables the scan button and shows the activity's progress bar. Each found device
 * whose address is not yet listed is added to the picker's device and name lists, and the
 * drop-down is rebuilt. When discovery finishes the button comes back and the receiver unregisters
 * itself.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DeviceFoundReceiver extends BroadcastReceiver {
    final ScanClickListener scanListener;

    DeviceFoundReceiver(ScanClickListener scanListener) {
        this.scanListener = scanListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            scanListener.scanButton.setEnabled(false);
            scanListener.picker.activity.scanProgress.setVisibility(View.VISIBLE);
        } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;

            String addr = device.getAddress();
            // Devices are de-duplicated by hardware address, so repeated ACTION_FOUND broadcasts
            // for one device add it once.
            if (scanListener.picker.activity.isDeviceListed(scanListener.picker.devices, addr)) return;

            scanListener.picker.activity.connectButton.setEnabled(true);
            scanListener.picker.devices.add(device);
            // Unnamed devices are listed under their address, keeping deviceNames the same length
            // as devices.
            scanListener.picker.deviceNames.add((device.getName() != null) ? device.getName() : device.getAddress());

            // A new adapter is built on every find so the drop-down shows the grown list.
            scanListener.picker.deviceSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, scanListener.picker.deviceNames));

            // The name list was just appended to, so this branch runs and resets the drop-down to
            // half the anchor height.
            if (!scanListener.picker.deviceNames.isEmpty()) {
                double h = scanListener.picker.anchor.getHeight();
                BigDecimal bHeight = new BigDecimal(String.valueOf(h / 2));

                scanListener.picker.deviceSpinner.setDropDownHeight(bHeight.setScale(2, RoundingMode.HALF_UP).intValue());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            scanListener.picker.activity.scanProgress.setVisibility(View.GONE);
            scanListener.scanButton.setEnabled(true);

            // Unregistering here matters because each scan click registers a fresh receiver.
            scanListener.picker.activity.unregisterReceiver(this);
        }
    }
}
