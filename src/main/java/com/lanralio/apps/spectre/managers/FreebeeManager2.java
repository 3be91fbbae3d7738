package com.lanralio.apps.spectre.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * BLEService's own standing link to the watch, beside the link the screens use. It also scans
 * for the watch, and hands on the frames the watch sends unasked, such as a button press.
 */
public class FreebeeManager2 extends FreebeeManager {

    private static FreebeeManager2 instance;

    FreebeeManager2(Context context) {
        super(context);
    }

    public static synchronized FreebeeManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new FreebeeManager2(context);
        }
        return instance;
    }

    /** True while the link is ready: deviceReady reached and not dropped since. */
    public boolean isConnect2() {
        return ready;
    }

    @Override
    void onFrame(byte[] data) {
        if (pendingApi == API_NONE) {
            deliver(API_NONE, data);
        } else {
            super.onFrame(data);
        }
    }

    public void startScanImp() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScanImp() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.getDevice(result.getDevice());
                    }
                }
            });
        }
    };
}
