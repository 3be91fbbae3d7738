/*
 * Keeps one GATT connection to the watch and turns Android's Bluetooth callbacks into
 * FreebeeManagerCallback events. retrieveDevice drops any old link, arms a timeout and connects.
 * The gatt callback then discovers the service, finds the write and notify characteristics,
 * enables notifications and calls onReady; failures before that end in fail and noDevice. writeApi
 * stores its api code in pendingApi before writing, and onFrame pairs the next notified frame with
 * that code, so a second write sent before the answer arrives takes over the pending code. Fields
 * are shared between the app's calls and the Bluetooth callback thread, and every event reaches
 * the app as a post to the main thread.
 */
package com.lanralio.apps.spectre.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * The app's link to the watch over Bluetooth LE. retrieveDevice connects to a MAC and reports
 * deviceReady once the watch's notifications are on, or noDevice when it cannot be reached in
 * time. Each frame written with writeApi is answered by one frame from the watch, handed to
 * readApi with the api code of that write. Every callback reaches the app on the main thread.
 */
public class FreebeeManager {

    /**
     * FreebeeManager itself never calls getDevice; only the scanning in FreebeeManager2 does.
     */
    public interface FreebeeManagerCallback {
        void getDevice(BluetoothDevice device);

        void deviceReady();

        void noDevice();

        /**
         * apiCode is the code given to the writeApi call this frame answers, or API_NONE for an
         * unasked frame, which only FreebeeManager2 passes on.
         */
        void readApi(int apiCode, byte[] data);
    }

    /**
     * These codes are never sent to the watch: writeApi writes only data, and the code only tags
     * the answer that readApi receives.
     */
    public static final int api_set_time = 1;
    public static final int api_check_ver = 2;
    public static final int api_get_battery = 3;
    public static final int api_get_record_by_date = 4;
    public static final int api_get_record_now = 5;
    public static final int api_get_run_record_by_date = 6;
    public static final int api_get_run_record_now = 7;
    public static final int api_get_awakened = 8;
    public static final int api_set_second_timezone = 9;
    public static final int api_set_third_function = 10;
    public static final int api_get_water_record_by_date = 11;
    public static final int api_get_water_record_now = 12;
    public static final int api_set_time_1 = 13;
    public static final int api_set_time_2 = 14;
    public static final int api_set_stride = 15;
    public static final int api_set_sleep = 16;
    public static final int api_set_water = 17;
    public static final int api_set_lost = 18;
    public static final int api_set_call = 19;
    public static final int api_set_sms = 20;
    public static final int api_set_sns = 21;

    /** No write pending: the frame came from the watch unasked. */
    static final int API_NONE = 0;

    public static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch notifications
     * on.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Milliseconds allowed from retrieveDevice until onReady, enforced by the timeout runnable.
     */
    static final long CONNECT_TIMEOUT = 10000;

    private static FreebeeManager instance;

    final Context context;
    /**
     * Every callback and the timeout are posted to this main-looper handler, so the app never sees
     * Bluetooth threads.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one listener is held at a time; setCallback replaces it, and a null callback silently
     * drops events.
     */
    public FreebeeManagerCallback callback;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * connected turns true as soon as GATT connects. ready turns true only after notifications are
     * enabled, which is what deviceReady reports.
     */
    boolean connected = false;
    boolean ready = false;
    /**
     * The api code of the write still waiting for its answer, or API_NONE.
     */
    int pendingApi = API_NONE;

    FreebeeManager(Context context) {
        // Holds the application context so the singleton keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so that two first calls still create a single instance; the context of later
     * calls is ignored.
     */
    public static synchronized FreebeeManager getInstance(Context context) {
        if (instance == null) {
            instance = new FreebeeManager(context);
        }
        return instance;
    }

    public void setCallback(FreebeeManagerCallback callback) {
        this.callback = callback;
    }

    public void retrieveDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bad input or Bluetooth that is missing or off does not throw: it is reported through
        // fail, which posts noDevice.
        if (adapter == null || !adapter.isEnabled() || mac == null
                || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            fail();
            return;
        }
        // Dropping the old link first cancels its timeout, and nulls gatt so that late callbacks
        // from the old connection fail the g != gatt checks.
        disconnectDevice();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // The timeout is armed before connecting. autoConnect false makes a direct connection
        // attempt rather than waiting in the background.
        handler.postDelayed(timeout, CONNECT_TIMEOUT);
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnectDevice() {
        handler.removeCallbacks(timeout);
        BluetoothGatt old = gatt;
        // gatt is cleared before the old connection is closed, so callbacks it still fires are
        // ignored. Nothing is posted to the app from here.
        gatt = null;
        writeCharacteristic = null;
        connected = false;
        ready = false;
        pendingApi = API_NONE;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    /**
     * True from the GATT connection onward, before notifications are ready;
     * FreebeeManager2.isConnect2 reports readiness instead.
     */
    public boolean isConnect() {
        return gatt != null && connected;
    }

    public void writeApi(int apiCode, byte[] data) {
        // Writes before service discovery has found the write characteristic are dropped with only
        // a log line, and readApi never fires for them.
        if (gatt == null || writeCharacteristic == null) {
            Log.i("FreebeeManager", "writeApi without a link");
            return;
        }
        // pendingApi is set before the write goes out, so an answer that arrives quickly still
        // finds its code.
        pendingApi = apiCode;
        writeCharacteristic.setValue(data);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /** A frame from the watch: the answer to the pending write, or one it sent by itself. */
    void onFrame(byte[] data) {
        // Frames nobody asked for are dropped here; FreebeeManager2 overrides this to pass them
        // on.
        if (pendingApi == API_NONE) {
            return;
        }
        final int apiCode = pendingApi;
        // Cleared before delivery so the next frame is not matched to the same request.
        pendingApi = API_NONE;
        deliver(apiCode, data);
    }

    void deliver(final int apiCode, final byte[] data) {
        // The byte array reaches the main thread as the same reference taken from the
        // characteristic.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.readApi(apiCode, data);
                }
            }
        });
    }

    void onReady() {
        // Cancels the pending timeout, so a link that becomes ready is not later reported as lost.
        handler.removeCallbacks(timeout);
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.deviceReady();
                }
            }
        });
    }

    void fail() {
        // Reached from bad input in retrieveDevice, from the timeout, or from a drop before ready;
        // each path tears down the link, then posts noDevice.
        disconnectDevice();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.noDevice();
                }
            }
        });
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Re-checks ready as a guard in case the timeout runs after onReady.
            if (!ready) {
                fail();
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Callbacks from a replaced or closed connection are ignored.
            if (g != gatt) {
                return;
            }
            // A STATE_CONNECTED report with a failure status matches neither branch; the timeout
            // then reports noDevice.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop after ready only tears the link down quietly; before ready it counts as a
                // failed connection and posts noDevice.
                if (ready) {
                    disconnectDevice();
                } else {
                    fail();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // A missing service or characteristic returns without calling fail, so the timeout
            // ends the attempt with noDevice.
            if (g != gatt || service == null) {
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            if (writeCharacteristic == null || notify == null || !g.setCharacteristicNotification(notify, true)) {
                return;
            }
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
            // Without the configuration descriptor there is nothing to write, so the link counts
            // as ready at once.
            if (descriptor == null) {
                onReady();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Any descriptor write completion makes the link ready, whatever its status.
            if (g == gatt && !ready) {
                onReady();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (g == gatt) {
                // Every notified frame goes through onFrame, which subclasses can override.
                onFrame(characteristic.getValue());
            }
        }
    };

    /** Two hex digits a byte, either case; "a05a" gives {0xA0, 0x5A}. */
    public static byte[] hexStringToByteArray(String s) {
        // Two characters per byte; an odd final character is ignored, so "a05" gives {0xA0}.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4)
                    + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /** Upper-case hex, two digits a byte. */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // The & 0xFF stops sign extension: the byte 0xA0 is -96 in Java, but -96 & 0xFF = 160
            // prints as "A0".
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /** The hex digits from..to (end excluded) of the frame's text, read as one number. */
    public static int byteArrayToInt(byte[] data, int from, int to) {
        // from and to count hex characters, two per byte: {0x01, 0x2C} becomes "012C", and 0 to 4
        // gives 300. Eight digits from 80000000 up overflow int and make parseInt throw
        // NumberFormatException.
        return Integer.parseInt(byteArrayToHexString(data).substring(from, to), 16);
    }
}
