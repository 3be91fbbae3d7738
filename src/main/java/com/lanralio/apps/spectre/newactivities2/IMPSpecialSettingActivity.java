/*
 * Lets the user choose which of three functions the paired device drives (camera, music control or
 * find phone) by swiping a three-page pager and pressing the set button. Each press records the
 * choice in selectMode, shows a spinner and asks the shared FreebeeManager to connect to the
 * device MAC that onCreate reads from the local database. The manager's callbacks (deviceReady,
 * readApi, noDevice) write a command and then post to loadingHandler. On success, loadingHandler
 * stores the choice in BLEService.commandMode and in the SPECTRE preferences. A first connection
 * failure is retried once, and a second one shows an alert.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.SpecialPageAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLEService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the FreebeeManager callback in onCreate and drops that registration in
 * onDestroy, so replies to a connection attempt reach it only while it is still the manager's
 * callback.
 */
public class IMPSpecialSettingActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    private static final int CAPTURE_MEDIA = 368;

    ImageView imageViewMenu;

    ViewPager viewPager;
    SpecialPageAdapter myPagerAdapter;
    ImageView imageViewCamera;
    ImageView imageViewMusic;
    ImageView imageViewFinder;

    TextView textViewCamera;
    TextView textViewControl;
    TextView textViewFinder;

    LinearLayout relativeLayoutCamera;
    LinearLayout relativeLayoutMusic;
    LinearLayout relativeLayoutFinder;

    TextView textViewCameraDes;
    TextView textViewMusicDes;
    TextView textViewFindDes;

    RelativeLayout relativeLayoutNext;

    ImageView buttonSet;

    TextView textViewSet;

    private ProgressDialog loadingDialog;

    // 1 = camera, 2 = find phone, 3 = music
    int selectMode = 0;
    /**
     * Counts noDevice failures in the current attempt: 0 means the next failure triggers a retry,
     * and any other value means the next one gives up. It is reset to 0 after a success and after
     * the alert.
     */
    int bluetoothFailcount = 0;
    FreebeeManager freebeeManager;

    /**
     * MAC of the user's device, loaded once in onCreate and passed to every retrieveDevice call,
     * retries included.
     */
    String devMac2 = "";

    /**
     * Page order of the pager: index 0 is camera, 1 is music and 2 is find phone. onPageSelected
     * relies on this order when it swaps labels and the set button's listener, so a reorder here
     * must be matched there.
     */
    private static final int[] pictures = {R.drawable.speccial_camera, R.drawable.speccial_music, R.drawable.speccial_find_phone};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_impspecial_setting);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        imageViewCamera = (ImageView) findViewById(R.id.imageViewCamera);
        imageViewMusic = (ImageView) findViewById(R.id.imageViewMusic);
        imageViewFinder = (ImageView) findViewById(R.id.imageViewFinder);

        textViewCamera = (TextView) findViewById(R.id.textViewCamera);
        textViewControl = (TextView) findViewById(R.id.textViewControl);
        textViewFinder = (TextView) findViewById(R.id.textViewFinder);

        relativeLayoutCamera = (LinearLayout) findViewById(R.id.relativeLayoutCamera);
        relativeLayoutMusic = (LinearLayout) findViewById(R.id.relativeLayoutMusic);
        relativeLayoutFinder = (LinearLayout) findViewById(R.id.relativeLayoutFinder);

        buttonSet = (ImageView) findViewById(R.id.buttonSet);

        // Starting state matches page 0 (camera) because the pager shows that page first, and the
        // set button starts with the photo listener.
        imageViewCamera.setVisibility(View.VISIBLE);
        imageViewMusic.setVisibility(View.INVISIBLE);
        imageViewFinder.setVisibility(View.INVISIBLE);
        textViewCamera.setVisibility(View.VISIBLE);
        textViewControl.setVisibility(View.INVISIBLE);
        textViewFinder.setVisibility(View.INVISIBLE);
        relativeLayoutCamera.setVisibility(View.VISIBLE);
        relativeLayoutMusic.setVisibility(View.INVISIBLE);
        relativeLayoutFinder.setVisibility(View.INVISIBLE);
        buttonSet.setOnClickListener(photoClickListener);

        textViewCameraDes = (TextView) findViewById(R.id.textViewCameraDes);
        textViewMusicDes = (TextView) findViewById(R.id.textViewMusicDes);
        textViewFindDes = (TextView) findViewById(R.id.textViewFindDes);

        textViewCameraDes.setVisibility(View.VISIBLE);
        textViewMusicDes.setVisibility(View.INVISIBLE);
        textViewFindDes.setVisibility(View.INVISIBLE);

        relativeLayoutNext = (RelativeLayout) findViewById(R.id.relativeLayoutNext);

        textViewSet = (TextView) findViewById(R.id.textViewSet);

        // Label reads function_select when the device is already in this page's mode and confirm
        // otherwise; onPageSelected repeats the same rule for each page.
        if (BLEService.commandMode == BLEService.PICTURE) {
            textViewSet.setText(R.string.function_select);
        } else {
            textViewSet.setText(R.string.confirm);
        }


        // Assumes the stored USERID has a user row with a userDeviceId, and that this id has a
        // device row. An empty cursor makes getString fail.
        SharedPreferences pref = getSharedPreferences("SPECTRE", MODE_PRIVATE);

        // A missing USERID reads as 0 and is looked up like any other id.
        Long userId = pref.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        String deviceIdString = null;
        //讀曲USER裏面的DB
        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        // If the userDeviceId column is null, the next query's deviceIdString + "" passes the text
        // "null" as its argument.
        deviceIdString = cursor.getString(0);
        cursor.close();

        //讀DEVICE裏面的DB
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceIdString + ""});
        cursor.moveToFirst();
        String deviceMac = cursor.getString(0);
        dbhelper.close();
        db.close();
        cursor.close();
        devMac2 = deviceMac;

        // The manager is a shared instance; setCallback makes this screen the receiver of its
        // getDevice, deviceReady, noDevice and readApi calls.
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);

        List<Integer> list = new ArrayList<Integer>();
        for (int picture : pictures) {
            list.add(picture);
        }

        myPagerAdapter = new SpecialPageAdapter(this, list);
        viewPager.setAdapter(myPagerAdapter);

        viewPager.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Positions map to modes as 0 → photo listener (selectMode 1), 1 → music listener
                // (3) and 2 → find listener (2). Each branch shows only that page's icon, title,
                // layout and description.
                Log.i("onPageSelected", position + "");

                if (position == 0) {
                    imageViewCamera.setVisibility(View.VISIBLE);
                    imageViewMusic.setVisibility(View.INVISIBLE);
                    imageViewFinder.setVisibility(View.INVISIBLE);
                    textViewCamera.setVisibility(View.VISIBLE);
                    textViewControl.setVisibility(View.INVISIBLE);
                    textViewFinder.setVisibility(View.INVISIBLE);
                    relativeLayoutCamera.setVisibility(View.VISIBLE);
                    relativeLayoutMusic.setVisibility(View.INVISIBLE);
                    relativeLayoutFinder.setVisibility(View.INVISIBLE);
                    buttonSet.setOnClickListener(photoClickListener);

                    textViewCameraDes.setVisibility(View.VISIBLE);
                    textViewMusicDes.setVisibility(View.INVISIBLE);
                    textViewFindDes.setVisibility(View.INVISIBLE);

                    relativeLayoutNext.setVisibility(View.VISIBLE);
                    textViewSet.setVisibility(View.VISIBLE);

                    if (BLEService.commandMode == BLEService.PICTURE) {
                        textViewSet.setText(R.string.function_select);
                    } else {
                        textViewSet.setText(R.string.confirm);
                    }
                } else if (position == 1) {
                    imageViewCamera.setVisibility(View.INVISIBLE);
                    imageViewMusic.setVisibility(View.VISIBLE);
                    imageViewFinder.setVisibility(View.INVISIBLE);
                    textViewCamera.setVisibility(View.INVISIBLE);
                    textViewControl.setVisibility(View.VISIBLE);
                    textViewFinder.setVisibility(View.INVISIBLE);
                    relativeLayoutCamera.setVisibility(View.INVISIBLE);
                    relativeLayoutMusic.setVisibility(View.VISIBLE);
                    relativeLayoutFinder.setVisibility(View.INVISIBLE);

                    textViewCameraDes.setVisibility(View.INVISIBLE);
                    textViewMusicDes.setVisibility(View.VISIBLE);
                    textViewFindDes.setVisibility(View.INVISIBLE);
                    buttonSet.setOnClickListener(musicClickListener);

                    relativeLayoutNext.setVisibility(View.VISIBLE);

                    // Example: when commandMode is MUSIC, swiping to page 1 shows function_select,
                    // and swiping back to page 0 shows confirm.
                    if (BLEService.commandMode == BLEService.MUSIC) {
                        textViewSet.setText(R.string.function_select);
                    } else {
                        textViewSet.setText(R.string.confirm);
                    }
                } else if (position == 2) {
                    imageViewCamera.setVisibility(View.INVISIBLE);
                    imageViewMusic.setVisibility(View.INVISIBLE);
                    imageViewFinder.setVisibility(View.VISIBLE);
                    textViewCamera.setVisibility(View.INVISIBLE);
                    textViewControl.setVisibility(View.INVISIBLE);
                    textViewFinder.setVisibility(View.VISIBLE);
                    relativeLayoutCamera.setVisibility(View.INVISIBLE);
                    relativeLayoutMusic.setVisibility(View.INVISIBLE);
                    relativeLayoutFinder.setVisibility(View.VISIBLE);

                    textViewCameraDes.setVisibility(View.INVISIBLE);
                    textViewMusicDes.setVisibility(View.INVISIBLE);
                    textViewFindDes.setVisibility(View.VISIBLE);
                    buttonSet.setOnClickListener(findClickListener);

                    relativeLayoutNext.setVisibility(View.VISIBLE);
                    textViewSet.setVisibility(View.VISIBLE);

                    if (BLEService.commandMode == BLEService.FINDDEVICE) {
                        textViewSet.setText(R.string.function_select);
                    } else {
                        textViewSet.setText(R.string.confirm);
                    }
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    OnClickListener menuClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closing the screen runs onDestroy, which releases the manager's callback.
            IMPSpecialSettingActivity.this.finish();
        }
    };

    /**
     * Each set-button listener follows the same steps. selectMode must be set before
     * retrieveDevice, because deviceReady and readApi read it to decide what to write and what to
     * save.
     */
    OnClickListener photoClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            selectMode = 1;

            // The spinner goes through loadingHandler (what 1) instead of being shown directly;
            // sendMessage queues it, so the dialog appears after this click handler returns.
            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);
            freebeeManager.retrieveDevice(devMac2);
        }
    };

    OnClickListener musicClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            selectMode = 3;

            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);
            freebeeManager.retrieveDevice(devMac2);
        }
    };

    OnClickListener findClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            selectMode = 2;

            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);
            freebeeManager.retrieveDevice(devMac2);
        }
    };

    /**
     * Scans the services ActivityManager reports as running and returns true when any of them has
     * the same class name as serviceClass.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bound to the thread that builds the activity, so manager callbacks reach the views through
     * it. what 1 shows the spinner, 2 completes a successful change and 3 handles a device that
     * was not found.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Any earlier spinner is dismissed first, so repeated taps don't leave an
                    // older dialog on screen.
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    loadingDialog = new ProgressDialog(IMPSpecialSettingActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();

                    break;
                case 2:

                    if (loadingDialog != null)
                        loadingDialog.dismiss();

                    bluetoothFailcount = 0;

                    // The saved mode follows selectMode: 1 → PICTURE, 2 → FINDDEVICE, 3 → MUSIC.
                    // commit writes the preference synchronously, so the choice is stored before
                    // the label changes.
                    if (selectMode == 1) {
                        BLEService.commandMode = BLEService.PICTURE;

                        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                        settings.edit().putInt("commandMode", BLEService.PICTURE).commit();
                        textViewSet.setText(R.string.function_select);
                    } else if (selectMode == 2) {
                        BLEService.commandMode = BLEService.FINDDEVICE;
                        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                        settings.edit().putInt("commandMode", BLEService.FINDDEVICE).commit();
                        textViewSet.setText(R.string.function_select);
                    } else if (selectMode == 3) {
                        BLEService.commandMode = BLEService.MUSIC;
                        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                        settings.edit().putInt("commandMode", BLEService.MUSIC).commit();
                        textViewSet.setText(R.string.function_select);
                    }
                    break;

                case 3:// 藍芽連線錯誤

                    // Worked case: the first noDevice finds the count at 0, raises it to 1 and
                    // retries with the spinner still showing. A second noDevice finds 1, dismisses
                    // the spinner, shows the no_device_find alert and resets the count to 0.
                    if (bluetoothFailcount != 0) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        new AlertDialog.Builder(IMPSpecialSettingActivity.this).setTitle(IMPSpecialSettingActivity.this.getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(IMPSpecialSettingActivity.this.getText(R.string.confirm), null)
                                .show();

                        bluetoothFailcount = 0;
                        break;
                    }
                    bluetoothFailcount++;

                    // The manager is fetched again and the callback set again before reconnecting.
                    // disconnectDevice then drops any open connection before retrieveDevice tries
                    // the same MAC again.
                    freebeeManager = FreebeeManager.getInstance(IMPSpecialSettingActivity.this);
                    freebeeManager.setCallback(IMPSpecialSettingActivity.this);
                    freebeeManager.disconnectDevice();
                    freebeeManager.retrieveDevice(devMac2);

                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        // Answers still on their way to this closed screen are dropped, unless another part of
        // the app has taken the shared manager since.
        if (freebeeManager.callback == this) {
            freebeeManager.setCallback(null);
        }
        super.onDestroy();
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {

        if (selectMode == 1) {
            String command = "CA02035A";
            freebeeManager.writeApi(FreebeeManager.api_set_third_function, FreebeeManager.hexStringToByteArray(command));

        } else if (selectMode == 3) {
            String command = "CA02035A";
            freebeeManager.writeApi(FreebeeManager.api_set_third_function, FreebeeManager.hexStringToByteArray(command));

        } else if (selectMode == 2) {
            String command = "CA02035A";
            freebeeManager.writeApi(FreebeeManager.api_set_third_function, FreebeeManager.hexStringToByteArray(command));

        } else {
            freebeeManager.disconnectDevice();

            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }

    }

    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        if (apiCode == FreebeeManager.api_set_third_function) {
            if (selectMode == 1) {
                freebeeManager.disconnectDevice();

                Message msg = new Message();
                msg.what = 2;
                loadingHandler.sendMessage(msg);
            } else if (selectMode == 3) {
                freebeeManager.disconnectDevice();

                Message msg = new Message();
                msg.what = 2;
                loadingHandler.sendMessage(msg);
            } else if (selectMode == 2) {
                freebeeManager.disconnectDevice();

                Message msg = new Message();
                msg.what = 2;
                loadingHandler.sendMessage(msg);
            }
        } else {
            freebeeManager.disconnectDevice();

            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }
    }
}
