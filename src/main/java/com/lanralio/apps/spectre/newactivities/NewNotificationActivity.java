/*
 * Screen for choosing which phone events the watch is told about: calls, email, social and,
 * depending on product, vibration and a lost-watch alert. onCreate loads the saved choices from
 * the "SPECTRE" preferences into fields and shows only the rows the stored product supports. It
 * also requests runtime permissions and starts NotificationMonitorService if it is not running.
 * The switches only change the fields; the confirm icon writes them back. For Impulse, confirm
 * also connects to the user's watch through FreebeeManager. Its callbacks deviceReady, readApi and
 * noDevice post messages to loadingHandler, which drives the spinner, one reconnect attempt and
 * closing the screen.
 */
package com.lanralio.apps.spectre.newactivities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.NotificationMonitorService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

public class NewNotificationActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    ImageView imageViewMenu;
    ImageView imageViewConfirm;
    /**
     * The switches edit these pending choices, which reach preferences only when confirm is
     * tapped, so leaving by the menu icon discards changes. The initial values are the defaults
     * used when a key is missing.
     */
    Boolean isLost = false, isCalls = false, isEmail = false, isSocial = false, isVibration = true;
    ToggleButton switchSocial, switchEmail, switchCalls, switchVibration, switchLost;
    RelativeLayout relativeLayoutLost;
    LinearLayout linearLayoutVibration;
    String product = "";
    View viewLine1;
    FreebeeManager freebeeManager;
    /**
     * Counts reconnect attempts after a failure: 0 means none yet, and 1 means the next failure
     * shows the alert. It goes back to 0 after success or after the alert.
     */
    int bluetoothFailcount = 0;
    private ProgressDialog loadingDialog;
    /**
     * Holds the MAC of the watch targeted by the last confirm, so loadingHandler can retry without
     * repeating the database lookup.
     */
    String devMac2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_notification);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        linearLayoutVibration = (LinearLayout) findViewById(R.id.linearLayoutVibration);
        viewLine1 = findViewById(R.id.viewLine1);
        relativeLayoutLost = (RelativeLayout) findViewById(R.id.relativeLayoutLost);

        switchCalls = (ToggleButton) findViewById(R.id.switchCalls);
        switchEmail = (ToggleButton) findViewById(R.id.switchEmail);
        switchSocial = (ToggleButton) findViewById(R.id.switchSocial);
        switchVibration = (ToggleButton) findViewById(R.id.switchVibration);
        switchLost = (ToggleButton) findViewById(R.id.switchLost);

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        isCalls = settings.getBoolean("isCalls", isCalls);
        isEmail = settings.getBoolean("isEmail", isEmail);
        isSocial = settings.getBoolean("isSocial", isSocial);
        isVibration = settings.getBoolean("isVibration", isVibration);
        isLost = settings.getBoolean("isLost", isLost);
        product = settings.getString("Product", "Basic");

        // The lost row starts hidden for every product and is shown below only for Impulse; the
        // vibration row is shown only for products other than Basic.
        relativeLayoutLost.setVisibility(View.GONE);
        // For Basic the vibration switch gets no listener, so isVibration keeps its loaded value
        // and confirm does not save it.
        if (!product.equals("Basic")) {
            linearLayoutVibration.setVisibility(View.VISIBLE);
            switchVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isVibration = isChecked;
                }
            });
            // The listener is attached before setChecked, so if the stored value differs from the
            // layout's state, the callback fires and assigns that same value. The field ends as
            // loaded either way.
            switchVibration.setChecked(isVibration);
        }

        if (product.equals("Impulse")) {
            viewLine1.setVisibility(View.VISIBLE);
            relativeLayoutLost.setVisibility(View.VISIBLE);
            switchLost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isLost = isChecked;
                }
            });
            switchLost.setChecked(isLost);
        }

        switchCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCalls = isChecked;
            }
        });

        switchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isEmail = isChecked;
            }
        });

        switchSocial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSocial = isChecked;
            }
        });

        // Same order as above: the listeners are attached first, then the loaded values are
        // applied.
        switchCalls.setChecked(isCalls);
        switchEmail.setChecked(isEmail);
        switchSocial.setChecked(isSocial);

        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);

        // Runtime permissions apply from API 23. Any permission that is not granted causes all
        // four to be requested together under request code 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkPhone = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int checkSms = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
            int checkLocation = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int checkStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkPhone != PackageManager.PERMISSION_GRANTED
                    || checkSms != PackageManager.PERMISSION_GRANTED
                    || checkLocation != PackageManager.PERMISSION_GRANTED
                    || checkStorage != PackageManager.PERMISSION_GRANTED) {
                String[] permission = new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };
                requestPermissions(permission, 100);
            }
        }

        // The service is started only when isMyServiceRunning finds no instance, so reopening the
        // screen does not issue another start.
        if (!isMyServiceRunning(NotificationMonitorService.class)) {
            Intent intentBLEService = new Intent(this, NotificationMonitorService.class);
            startService(intentBLEService);
        }
    }

    /**
     * Scans every running service the system reports, with the limit set to Integer.MAX_VALUE, and
     * matches by fully qualified class name. It returns true on the first match and false if there
     * is none.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each key is written by its own edit and commit, so each one is a separate
            // synchronous write. isLost is saved for every product, though only Impulse shows its
            // switch.
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putBoolean("isCalls", isCalls).commit();
            settings.edit().putBoolean("isEmail", isEmail).commit();
            settings.edit().putBoolean("isSocial", isSocial).commit();
            settings.edit().putBoolean("isLost", isLost).commit();
            if (!product.equals("Basic")) {
                settings.edit().putBoolean("isVibration", isVibration).commit();
            }

            // Only Impulse sends anything to the watch; other products finish right after saving.
            // Message 1 shows the spinner before the database work and the connection start.
            if (product.equals("Impulse")) {
                Message msg = new Message();
                msg.what = 1;
                loadingHandler.sendMessage(msg);
                // The watch MAC is found in two steps. The stored user id gives the user's device
                // id, and that gives the device's MAC. A missing USERID, user row or device row
                // reads as id 0, which no row has, so no MAC is found.
                Long userId = settings.getLong("USERID", 0);
                MyDBHelper dbhelper = new MyDBHelper(NewNotificationActivity.this);
                SQLiteDatabase db = dbhelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                String deviceIdString = cursor.moveToFirst() ? cursor.getString(0) : "0";
                cursor.close();

                cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceIdString + ""});
                String deviceMac = cursor.moveToFirst() ? cursor.getString(0) : null;

                dbhelper.close();
                db.close();
                cursor.close();

                // Without a MAC there is no watch to reach: the alert of a second failure shows.
                if (deviceMac == null) {
                    bluetoothFailcount = 1;
                    noDevice();
                    return;
                }

                // Stored before connecting, so a later noDevice callback can retry the same watch.
                devMac2 = deviceMac;

                freebeeManager = FreebeeManager.getInstance(NewNotificationActivity.this);
                freebeeManager.setCallback(NewNotificationActivity.this);
                // Any existing connection is dropped before retrieveDevice looks up this MAC. The
                // outcome arrives as either deviceReady or noDevice.
                freebeeManager.disconnectDevice();
                freebeeManager.retrieveDevice(deviceMac);
            } else {
                finish();
            }
        }
    };

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * Called once the watch connection is usable. isLost chooses one of two fixed command strings;
     * the manager converts it to bytes and writes it under api_set_lost. The reply comes back
     * through readApi.
     */
    @Override
    public void deviceReady() {
        if (isLost) {

            String command = "340501010A455A";
            freebeeManager.writeApi(freebeeManager.api_set_lost, freebeeManager.hexStringToByteArray(command));
        } else {
            String command = "34050100003A5A";
            freebeeManager.writeApi(freebeeManager.api_set_lost, freebeeManager.hexStringToByteArray(command));
        }
    }

    /**
     * Posts message 3 instead of acting directly, so the retry or the alert runs inside
     * loadingHandler.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    /**
     * Only the reply to api_set_lost ends the flow: the connection is dropped and message 2 closes
     * the spinner and the screen. Replies to any other code are ignored and the spinner stays.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        if (apiCode == freebeeManager.api_set_lost) {
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there,
     * and callbacks post here to do dialog work and finish on that thread. The codes are 1 to show
     * the spinner, 2 for success and 3 for a failed connection.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Any earlier spinner is dismissed first, so repeated confirms leave at most
                    // one showing.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    loadingDialog = new ProgressDialog(NewNotificationActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;

                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    bluetoothFailcount = 0;
                    finish();
                    break;
                case 3:
                    // After the first failure the count goes from 0 to 1 and the same MAC is
                    // retried. A second failure finds 1, shows the alert and resets the count to
                    // 0, so the next confirm again gets one retry. When confirm found no MAC it
                    // sets the count to 1 first, so the alert shows without a retry.
                    if (bluetoothFailcount == 0) {
                        bluetoothFailcount++;
                        freebeeManager = FreebeeManager.getInstance(NewNotificationActivity.this);
                        freebeeManager.setCallback(NewNotificationActivity.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(devMac2);
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        new AlertDialog.Builder(NewNotificationActivity.this).setTitle(getText(R.string.notice)).setMessage(R.string.no_device_find).setPositiveButton(getText(R.string.confirm), null).show();
                        bluetoothFailcount = 0;
                    }

                    break;
            }
        }
    };
}
