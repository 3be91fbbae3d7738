/*
 * Stand-in for the watch, a device that is not rebuilt here. It sits behind Android's Bluetooth
 * classes as Robolectric presents them: bonded to the phone, it offers the watch's GATT service to
 * each client that connects and answers every frame written to it by the watch protocol,
 * computed from the state a run sets. It keeps every frame it was sent, and its button can be
 * pressed. Answers come later on the main looper, as a real link's do.
 */
package com.lanralio.apps.spectre.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.lanralio.apps.spectre.managers.FreebeeManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class Watch {

    /** What the watch recorded on one day. */
    public static class Day {
        public int steps, stepTime, calories, distance, sleep, awake;
        public int runSteps, runTime, runDistance, runCalories;
        public int water;
    }

    public final String mac;
    public String version = "TRIO-V08B";
    public int battery = 80;
    /** Every frame written to the watch, as upper-case hex. */
    public final List<String> frames = new ArrayList<>();
    private final Map<Integer, Day> days = new HashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static class Client {
        BluetoothGatt gatt;
        BluetoothGattCallback app;
        BluetoothGattCharacteristic notify;
    }

    public Watch(String mac) {
        this.mac = mac;
    }

    /** The day of the given date, made on first use. */
    public Day day(Calendar date) {
        return day(date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    private Day day(int month, int dayOfMonth) {
        Day day = days.get(month * 100 + dayOfMonth);
        if (day == null) {
            day = new Day();
            days.put(month * 100 + dayOfMonth, day);
        }
        return day;
    }

    /** Turns the phone's Bluetooth on and bonds the watch to it; the watch advertises to scans. */
    public Watch install() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("Watch");
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(FreebeeManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(FreebeeManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final Client client = new Client();
        client.gatt = gatt;
        client.app = shadow.getGattCallback();
        client.notify = new BluetoothGattCharacteristic(FreebeeManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        client.notify.addDescriptor(new BluetoothGattDescriptor(FreebeeManager.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(client.notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(client.notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                client.app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue();
                frames.add(FreebeeManager.byteArrayToHexString(frame));
                client.app.onCharacteristicWrite(g, characteristic, status);
                send(client, answer(frame));
            }
        });
        clients.add(client);
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(mac);
            }
        });
    }

    /** A press of the watch's button, count times (byte 3 of a CA frame), sent to every client still connected. */
    public void press(int count) {
        for (Client client : clients) {
            if (!shadowOf(client.gatt).isClosed()) {
                send(client, frame(0xCA, 0x00, count));
            }
        }
    }

    private void send(final Client client, final byte[] frame) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!shadowOf(client.gatt).isClosed()) {
                    client.notify.setValue(frame);
                    client.app.onCharacteristicChanged(client.gatt, client.notify);
                }
            }
        });
    }

    /** The watch's answer to one frame. */
    byte[] answer(byte[] frame) {
        int command = frame[0] & 0xFF;
        Day today = day(Calendar.getInstance());
        switch (command) {
            case 0xBB:
                byte[] text = version.getBytes(StandardCharsets.US_ASCII);
                int[] payload = new int[text.length];
                for (int i = 0; i < text.length; i++) {
                    payload[i] = text[i];
                }
                return frame(command, payload);
            case 0x42:
                return frame(command, 0x00, battery);
            case 0xD3:
                return record(command, day(frame[2], frame[3]));
            case 0xB0:
                return record(command, today);
            case 0xD1:
                return run(command, day(frame[2], frame[3]));
            case 0xB1:
                return run(command, today);
            case 0xC3:
                return frame(command, pairs(today.sleep, today.awake));
            case 0x32:
                return frame(command, day(frame[2], frame[3]).water);
            case 0x31:
                return frame(command, pairs(today.water));
            default:
                return frame(command, 0x00);
        }
    }

    private byte[] record(int command, Day day) {
        return frame(command, pairs(day.steps, day.stepTime, day.calories, day.distance, day.sleep, day.awake));
    }

    private byte[] run(int command, Day day) {
        return frame(command, pairs(day.runSteps, day.runTime, day.runDistance, day.runCalories));
    }

    /** Each value as two bytes, high byte first. */
    private static int[] pairs(int... values) {
        int[] bytes = new int[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = values[i] >> 8 & 0xFF;
            bytes[2 * i + 1] = values[i] & 0xFF;
        }
        return bytes;
    }

    /** [command][length][payload][checksum]5A, the checksum the low byte of the sum before it. */
    static byte[] frame(int command, int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command);
        out.write(payload.length + 3);
        for (int b : payload) {
            out.write(b);
        }
        int sum = 0;
        for (byte b : out.toByteArray()) {
            sum += b & 0xFF;
        }
        out.write(sum & 0xFF);
        out.write(0x5A);
        return out.toByteArray();
    }
}
