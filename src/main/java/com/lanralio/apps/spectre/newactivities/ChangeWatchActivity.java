/*
 * Fills two parallel lists, devices and their display names, from the adapter's bonded set, so the
 * position of a tapped row finds its device. pair then writes the database and preferences and
 * closes the screen. With Bluetooth missing or off, both lists stay empty and textViewNoDevice
 * shows instead.
 */
package com.lanralio.apps.spectre.newactivities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a watch: the user picks the model and one of the phone's bonded Bluetooth devices. The
 * device row is stored and the user row pointed at it (the user row is made, with its numeric
 * defaults, when there is none yet); USERID, Product, ISREGISTER and isChange follow, so
 * BLEService reads the new MAC.
 */
public class ChangeWatchActivity extends ScreenActivity {
    RadioButton radioBasic, radioRevolution, radioImpulse;
    ListView listViewDevices;
    /**
     * Kept in the same order as the names shown, so a list position indexes this list directly.
     */
    List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    public ChangeWatchActivity() {
        super(R.layout.activity_change_watch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        radioBasic = (RadioButton) findViewById(R.id.radioBasic);
        radioRevolution = (RadioButton) findViewById(R.id.radioRevolution);
        radioImpulse = (RadioButton) findViewById(R.id.radioImpulse);

        List<String> names = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                // A device with no name shows only its address; otherwise the row reads the name,
                // two spaces, then the address.
                names.add((device.getName() == null ? "" : device.getName() + "  ") + device.getAddress());
            }
        }
        listViewDevices = (ListView) findViewById(R.id.listViewDevices);
        listViewDevices.setEmptyView(findViewById(R.id.textViewNoDevice));
        listViewDevices.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pair(devices.get(position).getAddress());
            }
        });
    }

    private void pair(String mac) {
        // If more than one button is checked, Impulse wins, then Revolution; with none checked the
        // model is Basic.
        String product = radioImpulse.isChecked() ? "Impulse" : radioRevolution.isChecked() ? "Revolution" : "Basic";
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // When no user has been saved yet, the id 0 is looked up.
        long userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues device = new ContentValues();
        device.put("deviceMac", mac);
        // Each pairing inserts a new device row, even for an address already stored. insert
        // returns -1 on failure, and that value would then be stored as userDeviceId.
        long deviceId = db.insert("spectre_device", null, device);
        ContentValues user = new ContentValues();
        // The device id is stored as text.
        user.put("userDeviceId", deviceId + "");
        Cursor cursor = db.rawQuery("select _id from spectre_user where _id =?", new String[]{userId + ""});
        if (cursor.moveToFirst()) {
            db.update("spectre_user", user, "_id =?", new String[]{userId + ""});
        } else {
            user.put("userName", "");
            user.put("gender", "0");
            user.put("birth", "");
            user.put("units", "0");
            user.put("height", "0");
            user.put("weight", "0");
            user.put("stride", "0");
            user.put("stride_default", "1");
            // The new row's id is saved as USERID below, so later pairings update this row.
            userId = db.insert("spectre_user", null, user);
        }
        cursor.close();
        db.close();
        dbhelper.close();
        // commit writes synchronously, so the values are stored before the screen closes.
        // ISREGISTER true stops MainActivity.onResume from reopening this screen.
        settings.edit().putLong("USERID", userId).putString("Product", product)
                .putBoolean("ISREGISTER", true).putBoolean("isChange", true).commit();
        finish();
    }
}
