/*
 * Keeps a background Bluetooth link to one registered device alive and turns the device's button
 * reports into phone actions. onStart loads the product, the command mode and the target MAC (from
 * SQLite, through the registered user). It then starts a 12 s check timer, two keep-alive handler
 * loops and a random-number thread. Each check tick reconnects through FreebeeManager2 when the
 * device is bonded and connected at system level but not connected to the manager; otherwise it
 * starts a 6 s scan whose results come back through getDevice. Incoming data reaches readApi,
 * which, for reports starting with "CA", rings the phone, opens a camera or player screen, or
 * flags a press in shared preferences, depending on commandMode.
 */
package com.lanralio.apps.spectre.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lanralio.apps.spectre.managers.FreebeeManager2;
import com.lanralio.apps.spectre.newactivities2.PhotoFromServiceActivity;
import com.lanralio.apps.spectre.newactivities2.musicplayer.NowplayingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the FreebeeManager2 callback, so scan results, connection outcomes and incoming data
 * from the manager arrive in getDevice, deviceReady, noDevice and readApi on this instance;
 * setCallback(this) in onStart or in the check handler registers it.
 */
public class BLEService extends Service implements FreebeeManager2.FreebeeManagerCallback {

    // Value of the hidden BluetoothProfile.INPUT_DEVICE (HID host) profile
    private static final int PROFILE_INPUT_DEVICE = 4;

    /**
     * True from onStart until onDestroy; public and static so it can be read without a service
     * reference.
     */
    public static boolean isStart = false;

    /**
     * PICTURE, FINDDEVICE and MUSIC are the values commandMode is compared with; any other value,
     * such as the default 0, still keeps the link up in the check handler but makes readApi ignore
     * button reports.
     */
    public static int PICTURE = 1;
    public static int FINDDEVICE = 2;
    public static int MUSIC = 3;

    /**
     * Reloaded from the "commandMode" preference in onStart and on every check tick, and forced to
     * 0 on a tick when the product is not "Impulse".
     */
    public static int commandMode = 0;

    /**
     * When camera_front or music_open is true, a button report is handed over by writing
     * "PressButton" to preferences instead of starting an activity; nothing in this class sets
     * either flag.
     */
    public static boolean camera_front = false;
    public static boolean music_open = false;

    //For Random number
    static int randomCount = 0;
    /**
     * Defaults to "Basic" when the preference is absent; the reconnect logic in
     * checkConnectHandler runs only while this equals "Impulse".
     */
    public static String product = "";
    static int bleConnectStatus,watingForRepair = 0;

    /**
     * Handlers built in field initializers attach to the looper of the thread that constructs the
     * service, the main thread for a started service, so the keep-alive loops, the ringtone stop
     * and the re-enable step all run there.
     */
    private Handler handler = new Handler();
    private Handler handlerSound = new Handler();
    private Handler handlerNotification = new Handler();
    /**
     * MAC of the registered device, read from the database; while it is empty the check handler
     * neither reconnects nor scans.
     */
    String deviceMac = "";
    /**
     * Static and replaced by onStart and by every sound() call, so stopSound acts on whichever
     * ringtone was set last.
     */
    static Ringtone ringtone;
    /**
     * Set when Bluetooth is on at start, or later on a check tick that finds it on; disconnect()
     * and isBleServiceConnect() call it without a null check, so one of those must have happened
     * first.
     */
    static FreebeeManager2 freebeeManager;
    /**
     * A cancelled java.util.Timer cannot be scheduled again, which is why onStart creates a new
     * one after cancelling.
     */
    Timer checkConnectTimer = new Timer();
    BluetoothDevice targetDevice,deviceHID;
    /**
     * Shared by scanThread and scanNearThread, each of which swaps in a new Timer; stopScan and
     * stopScanNear cancel it from the first run of their task, so the periodic task fires once.
     */
    Timer scanTimer = new Timer();
    Timer scanHIDTimer = new Timer();
    private Handler handler2 = new Handler();
    /**
     * Devices reported by getDevice during the current scan; each scan start clears it, and the
     * scan handlers read it once the scan ends.
     */
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();
    /**
     * Refilled on every checkBlueToothDeviceConnect call with the bonded device whose address
     * equals deviceMac, if one is found.
     */
    final ArrayList<BluetoothDevice> mAL = new ArrayList<BluetoothDevice>();

    /**
     * True while a bonding or HID connect attempt is waiting out its delay; the bond methods set
     * it and their trailing waits clear it.
     */
    Boolean isBonding = false;
    /**
     * Set by the near scans for their duration and checked by findDeviceLogic, so a check tick
     * does not start a second scan while one runs.
     */
    Boolean isScaning = false;

    Handler handlerBond = new Handler();
    Handler handlerBondHid = new Handler();

    /**
     * Set only by creatConnectBondHID after createBond is invoked without an exception, and
     * cleared by the 15-second waits.
     */
    Boolean isNewBonding = false;

    /**
     * Set by reConnectPairDevice; cleared by deviceReady, noDevice, readApi, a connected check
     * tick and both keep-alive loops. Example: if retrieveDevice never calls back,
     * keepServicesRunning clears it within 60 s, after which a check tick may scan again.
     */
    Boolean isConnecting = false;

    /**
     * randT is interrupted and replaced on each start and interrupted on destroy; scanNearT holds
     * the latest near-scan thread started by findDeviceLogic.
     */
    Thread randT,scanT,scanNearT;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, never bound.
        return null;
    }

    /**
     * Setup happens here rather than in onStartCommand: the overridden onStartCommand calls super,
     * whose default implementation calls this method, so every start, including a sticky restart,
     * runs it.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        SharedPreferences settings = getSharedPreferences("SPECTRE",
                Context.MODE_PRIVATE);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // With Bluetooth off the manager stays null here and is obtained later by the check
        // handler.
        if (mBluetoothAdapter.isEnabled()) {
            freebeeManager = FreebeeManager2.getInstance(BLEService.this);
            freebeeManager.setCallback(this);
        }
        // Falls back from the default ringtone to the notification sound and then to the alarm
        // sound when no default is set.
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (notification == null) {
            notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification == null) {
                notification = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(),
                notification);
        // Playing on the alarm stream makes the sound follow alarm volume rather than ringer
        // volume.
        ringtone.setStreamType(AudioManager.STREAM_ALARM);
        product = settings.getString("Product", "Basic");
        commandMode = settings.getInt("commandMode",0);
        // A further start replaces the loops, the check timer and the random thread of the one
        // before, so each runs once.
        handler.removeCallbacks(keepServicesRunning);
        handler2.removeCallbacks(rebindNotificationListener);
        // The first keep-alive run comes 30 s after start and then repeats every 60 s; the
        // listener toggle first runs after 300 s and repeats every 300 s.
        handler.postDelayed(keepServicesRunning, 30000);
        handler2.postDelayed(rebindNotificationListener, 300000);
        isStart = true;
        checkConnectTimer.cancel();
        checkConnectTimer = new Timer();
        // First check 12 s after start, then every 12 s; each tick only posts a message, so the
        // check itself runs on the main thread.
        checkConnectTimer.schedule(new DataTask(), 12000, 12000);
        if (randT != null) randT.interrupt();
        randT = new Thread(new randomThread());
        randT.start();
        // For a registered user the MAC is found in two steps: spectre_user gives userDeviceId for
        // USERID, and spectre_device gives deviceMac for that id.
        if (settings.getBoolean("ISREGISTER", false)) {
            MyDBHelper dbhelper;
            dbhelper = new MyDBHelper(BLEService.this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            long userId = settings.getLong("USERID", 0);
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?"
                    ,new String[]{userId +""});
            // moveToFirst is not checked here, so a spectre_user row for USERID must exist;
            // userDeviceId must also parse as a long, or Long.valueOf throws
            // NumberFormatException.
            cursor.moveToFirst();
            String deviceIdString = cursor.getString(0);
            long deviceId = (Long.valueOf(deviceIdString));
            cursor.close();
            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?"
                    ,new String[]{deviceId +""});
            // When no device row matches, deviceMac keeps its previous value.
            if(cursor.moveToFirst()){
                deviceMac = cursor.getString(0);
            }
            db.close();
            cursor.close();
            dbhelper.close();
        }

        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
        Log.i("SERVICE_WHEN_BOOT", "XxxxService onCreate() is invoked");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }


    //防止手機結束App
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, this schedules a one-shot restart of this same service 1
        // s later on the elapsed-realtime clock, which does not wake the device, and counts
        // removals in the "onTaskRemovedB" preference.
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // Request code 1 with FLAG_ONE_SHOT, so this PendingIntent can be sent only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent ,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

        SharedPreferences settings = getSharedPreferences("SPECTRE",
                Context.MODE_PRIVATE);
        int onTaskRemoved = settings.getInt("onTaskRemovedB", 0);
        // Example: a stored count of 4 becomes 5; a missing key reads as 0 and becomes 1.
        settings.edit().putInt("onTaskRemovedB", onTaskRemoved + 1).commit();

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Stops the two keep-alive loops, the check timer and the random thread.
        handler.removeCallbacks(keepServicesRunning);
        handler2.removeCallbacks(rebindNotificationListener);
        checkConnectTimer.cancel();
        if (randT != null) randT.interrupt();
        isStart = false;
        super.onDestroy();
    }

    /**
     * Posted by sound() 6 s after play; does nothing if the ringtone has already ended.
     */
    private Runnable stopSound = new Runnable() {
        public void run() {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        }
    };

    /**
     * Stops any ringing, picks the default sound again with the same fallback as onStart, plays it
     * on the alarm stream and posts stopSound for 6 s later. Each call posts its own stopSound,
     * and stopSound reads the static field, so for calls at 0 s and 4 s the first stopSound, at 6
     * s, ends the second ringing after 2 s.
     */
    void sound() {
        if (ringtone.isPlaying()) {
            ringtone.stop();
        }
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (notification == null) {
            notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification == null) {
                notification = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(),
                notification);
        ringtone.setStreamType(AudioManager.STREAM_ALARM);
        ringtone.play();
        handlerSound.postDelayed(stopSound, 6000);
    }

    /**
     * Static entry point; needs freebeeManager to be set, and disconnects only when isConnect2
     * reports a connection.
     */
    public static void disconnect() {
        if (freebeeManager.isConnect2()) {
            freebeeManager.disconnectDevice();
        }
    }

    /**
     * Reposts itself every 60 s, clears isConnecting, and starts NotificationMonitorService and
     * BLENotificationService, each independently, when it does not appear in the running-service
     * list.
     */
    private Runnable keepServicesRunning = new Runnable() {
        public void run() {
            Log.i("time:", new Date().toString());
            handler.postDelayed(this, 60000);
            isConnecting = false;
            if(!isMyServiceRunning(NotificationMonitorService.class)){
                Intent intentBLEService = new Intent(BLEService.this,
                        NotificationMonitorService.class);
                startService(intentBLEService);
            }
            if(!isMyServiceRunning(BLENotificationService.class)){
                Intent intentBLEService = new Intent(BLEService.this,
                        BLENotificationService.class);
                startService(intentBLEService);
            }
        }
    };

    /**
     * Every 300 s disables the NotificationMonitorService component and re-enables it 2 s later,
     * then clears isConnecting and starts whichever of the two notification services is not
     * running.
     */
    private Runnable rebindNotificationListener = new Runnable() {
        public void run() {
            Log.i("time2:", new Date().toString());
            toggleNotificationListenerService();
            handler2.postDelayed(this, 300000);
            isConnecting = false;
            if(!isMyServiceRunning(NotificationMonitorService.class)){
                Log.i("time2:", "NotificationMonitorService");
                Intent intentBLEService = new Intent(BLEService.this,
                        NotificationMonitorService.class);
                startService(intentBLEService);
            }
            if(!isMyServiceRunning(BLENotificationService.class)){
                Log.i("time2:", "BLENotificationService");
                Intent intentBLEService = new Intent(BLEService.this,
                        BLENotificationService.class);
                startService(intentBLEService);
            }
        }
    };

    private void toggleNotificationListenerService() {
        PackageManager pm = getPackageManager();
        // DONT_KILL_APP keeps this process alive while the component state changes.
        pm.setComponentEnabledSetting(new ComponentName(this,
                NotificationMonitorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        Log.i("toggleNotifi","DISABLED");
        // Re-enabling is delayed 2 s on a separate handler so the component is seen disabled
        // first.
        handlerNotification.postDelayed(toggleNotificationListenerServiceOpen, 2000);
    }
    private Runnable toggleNotificationListenerServiceOpen = new Runnable() {
        public void run() {
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(BLEService.this,
                            NotificationMonitorService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            Log.i("toggleNotifi","ENABLED");
        }
    };

    /**
     * Matches by fully qualified class name against every service the ActivityManager reports as
     * running; on recent Android versions that list covers only this app's own services, which are
     * the ones checked here.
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

    /**
     * The first value appears only after 120 s, so randomCount is 0 until then. Values range from
     * 0 to 9999. An interrupt is logged and ends the thread.
     */
    public class randomThread implements Runnable {
        public void run() {
            while (true) {
                try {
                    Thread.sleep(120000);
                    Random ran = new Random();
                    randomCount = ran.nextInt(10000);
                    Log.i("BLEservice random", "" + randomCount);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interrupted by a new start or by onDestroy: this thread ends.
                    return;
                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread and only forwards a what=1 message, so the Bluetooth and
     * database work in checkConnectHandler runs on the handler's looper.
     */
    private class DataTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkConnectHandler.sendMessage(msg);
        }
    }

    /**
     * For an "Impulse" product with a registered user, each tick reloads the MAC when "isChange"
     * is set, makes sure the manager exists, then picks one action from the system connection
     * status and the manager's own connection state.
     */
    @SuppressLint("HandlerLeak")
    private Handler checkConnectHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                            .getDefaultAdapter();
                    SharedPreferences settings = getSharedPreferences("SPECTRE",
                            Context.MODE_PRIVATE);
                    // "isChange" marks that the registered device may have changed; it is cleared
                    // after the reload, so the database is read once per change.
                    boolean isChange = settings.getBoolean("isChange", false);
                    product = settings.getString("Product", "Basic");
                    commandMode = settings.getInt("commandMode",0);
                    if (product.equals("Impulse")) {
                        if (settings.getBoolean("ISREGISTER", false)) {
                            Log.i("BLEService", "already register");
                            // Building this log message calls checkBlueToothDeviceConnect, so a
                            // tick that reaches the connect logic looks up the bonded devices
                            // twice.
                            Log.i("deivceConnectStatus", "" + checkBlueToothDeviceConnect());

                            if (isChange) {
                                MyDBHelper dbhelper;
                                dbhelper = new MyDBHelper(BLEService.this);
                                SQLiteDatabase db = dbhelper.getReadableDatabase();
                                long userId = settings.getLong("USERID", 0);
                                Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?"
                                        ,new String[]{userId +""});
                                cursor.moveToFirst();
                                String deviceIdString = cursor.getString(0);
                                long deviceId = (Long.valueOf(deviceIdString));
                                cursor.close();
                                cursor = db.rawQuery("select deviceMac from spectre_device where _id =?"
                                        ,new String[]{deviceId +""});
                                if(cursor.moveToFirst()){
                                    deviceMac = cursor.getString(0);
                                }
                                db.close();
                                cursor.close();
                                dbhelper.close();
                                settings.edit().putBoolean("isChange", false).commit();
                            }

                            if (mBluetoothAdapter.isEnabled()) {
                                if (freebeeManager == null) {
                                    freebeeManager = FreebeeManager2.getInstance(BLEService.this);
                                    freebeeManager.setCallback(BLEService.this);
                                }
                                Log.i("checkConnectHandler", isBonding.toString());
                                // An empty MAC means no device is known yet, so the tick does
                                // nothing further.
                                if (!deviceMac.equals("")) {
                                    int connectStatus = checkBlueToothDeviceConnect();
                                    // All four branches act the same; only the log differs.
                                    // Example: status 2 (bonded and connected at system level)
                                    // while isConnect2 is false calls reConnectPairDevice; status
                                    // 1 or 0 with isConnect2 false starts a near scan through
                                    // findDeviceLogic; when isConnect2 is true, isConnecting is
                                    // cleared.
                                    if (commandMode == FINDDEVICE) {
                                        Log.i("commandMode", "FINDDEVICE");
                                        if (connectStatus == 2 && !freebeeManager.isConnect2()) {
                                            reConnectPairDevice();
                                        } else if (!freebeeManager.isConnect2()) {
                                            Log.i("findDeviceLogic", "findDeviceLogic1");
                                            // scan for the device, then retrieve it
                                            findDeviceLogic();
                                        } else {
                                            isConnecting = false;
                                        }
                                    } else if (commandMode == PICTURE) {
                                        Log.i("commandMode", "PICTURE");
                                        if (connectStatus == 2 && !freebeeManager.isConnect2()) {
                                            reConnectPairDevice();
                                        } else if (!freebeeManager.isConnect2()) {
                                            Log.i("findDeviceLogic", "findDeviceLogic2");
                                            findDeviceLogic();
                                        } else {
                                            isConnecting = false;
                                        }
                                    } else if (commandMode == MUSIC) {
                                        Log.i("commandMode", "MUSIC");
                                        if (connectStatus == 2 && !freebeeManager.isConnect2()) {
                                            reConnectPairDevice();
                                        } else if (!freebeeManager.isConnect2()) {
                                            Log.i("findDeviceLogic", "findDeviceLogic3");
                                            findDeviceLogic();
                                        } else {
                                            isConnecting = false;
                                        }
                                    } else {
                                        if (connectStatus == 2 && !freebeeManager.isConnect2()) {
                                            reConnectPairDevice();
                                        } else if (!freebeeManager.isConnect2()){
                                            Log.i("findDeviceLogic", "findDeviceLogic3");
                                            findDeviceLogic();
                                        }else {
                                            isConnecting = false;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-Impulse products run in mode 0, so readApi takes no action for them.
                        commandMode = 0;
                    }
                    Log.i("check connect", "over");
                    break;
            }


        }

    };


    /**
     * Starts a 6-second near scan on a new thread unless a scan is already running or a reconnect
     * is pending; in that case the tick is skipped and the next one tries again 12 s later.
     */
    private void findDeviceLogic() {
        Log.i("Logic isScaning", isScaning.toString());
        Log.i("Logic isConnecting", isConnecting.toString());
        if (!isScaning && !isConnecting) {
            scanNearT = new Thread(new scanNearThread());
            scanNearT.start();
        }

    }

    // 2: paired and connected, 1: paired only, 0: not paired
    private int checkBlueToothDeviceConnect() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();
        mAL.clear();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                try {
                    // Only an exact address match counts, and the first match returns at once.
                    if (device.getAddress().equals(deviceMac)) {
                        mAL.add(device);
                        // isConnected is a hidden BluetoothDevice method reached by reflection; if
                        // the lookup or call fails, the exception is logged and the loop
                        // continues, so the result falls through to 0 even though the device is
                        // bonded.
                        Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod(
                                "isConnected", (Class[]) null);
                        boolean connected = (boolean) isConnectedMethod.invoke(
                                device, (Object[]) null);
                        Log.i("targetDevice", device.getBondState() + "");
                        if (connected) {
                            return 2;
                        } else {
                            return 1;
                        }
                    }
                } catch (Exception e) {
                    Log.e("fail", e.getMessage() + "");
                }
            }
        }
        return 0;
    }

    /**
     * Asks for the input-device profile proxy and, once it connects, calls the hidden
     * BluetoothInputDevice.connect on the device at deviceMac through reflection; the boolean
     * result is only logged. getRemoteDevice throws IllegalArgumentException when deviceMac is not
     * a valid address.
     */
    private void creatConnectBond() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceMac);

        Log.i("creatConnectBond", "createBond");
        Log.i("creatConnectBond", isBonding.toString());
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                try {
                    final Class<?> clazz = Class.forName("android.bluetooth.BluetoothInputDevice");
                    final Object obj = clazz.cast(proxy);

                    final Method connectMethod = clazz.getDeclaredMethod("connect", new Class[] { BluetoothDevice.class });
                    final boolean resultCode = (Boolean) connectMethod.invoke(obj, new Object[] {device });

                    Log.i("BluetoothInputDevice", resultCode +"");


                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.d("wtf","onservice disconnected " + profile);
            }
        }, PROFILE_INPUT_DEVICE);

        // run() is called directly, not on a new thread, so the 15-second sleep happens on the
        // calling thread and the method returns only after both flags are cleared.
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                try {

                    Thread.sleep(15000);
                    isBonding = false;
                    isNewBonding = false;
                    Log.d("tag", "creatConnectBondHID");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        runnable.run();
    }
    /**
     * Starts bonding with deviceHID through reflection on createBond and marks isNewBonding when
     * the call does not throw. It then waits 10 s on the calling thread before clearing isBonding;
     * isNewBonding stays set.
     */
    private void creatConnectBondHID() {
        Log.i("creatConnectBondHID", "createBond");
        Log.i("creatConnectBondHID", isBonding.toString());
        try {
            Method method = deviceHID.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(deviceHID, (Object[]) null);
            isNewBonding = true;
        }
        catch (Exception e){
            e.printStackTrace();
        }


        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                try {

                    Thread.sleep(10000);
                    isBonding = false;
                    Log.d("tag", "creatConnectBondHID");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        runnable.run();
    }
    /**
     * Sets isBonding, then through the input-device profile proxy connects deviceHID and sets its
     * priority using the hidden connect and setPriority methods, both by reflection. The trailing
     * wait holds the calling thread 15 s and then clears isBonding and isNewBonding.
     */
    private void creatConnectBondHID2() {
        isBonding = true;
        Log.i("creatConnectBondHID2", "createBond2");
        Log.i("creatConnectBondHID2", isBonding.toString());
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.i("BluetoothProfile proxy",proxy+"");
                try {

                    final Class<?> clazz = Class.forName("android.bluetooth.BluetoothInputDevice");
                    final Object obj = clazz.cast(proxy);

                    final Method connectMethod = clazz.getDeclaredMethod("connect", new Class[] { BluetoothDevice.class });
                    final boolean resultCode = (Boolean) connectMethod.invoke(obj, new Object[] {deviceHID });
                    Log.i("BluetoothInputDeviceR",resultCode +"");

                    Method setPriority = clazz.getDeclaredMethod("setPriority",  BluetoothDevice.class, int.class);
                    setPriority.invoke(obj, deviceHID, 1000);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.d("wtf","onservice disconnected " + profile);
            }
        }, PROFILE_INPUT_DEVICE);

        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                try {

                    Thread.sleep(15000);
                    isBonding = false;
                    isNewBonding = false;
                    Log.d("tag", "creatConnectBondHID");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        runnable.run();
    }

    /**
     * Invokes createBond on deviceHID, then after 2 s calls creatConnectBondHID, which invokes
     * createBond again and waits 10 s more. Example: the method returns about 12 s after the call,
     * with isBonding true until the end and isNewBonding left true if the second createBond did
     * not throw.
     */
    private void createBondHID() {
        isBonding = true;

        try {
            Method method = deviceHID.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(deviceHID, (Object[]) null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    Log.d("tag", "createBondHID");
                    creatConnectBondHID();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        runnable.run();
    }

    /**
     * Removes the bond of each bonded device whose address contains deviceMac, using the hidden
     * removeBond method; its boolean result is logged, and a failure is logged per device without
     * stopping the loop.
     */
    private void removeBond() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();
        Log.i("removeBond", "removeBond");
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                try {
                    if (device.getAddress().contains(deviceMac)) {
                        Class<?> btClass = Class
                                .forName("android.bluetooth.BluetoothDevice");
                        Method removeBondMethod = btClass
                                .getMethod("removeBond");
                        Log.i("!!",
                                ((Boolean) removeBondMethod.invoke(device))
                                        .toString());
                    }

                } catch (Exception e) {
                    Log.e("fail", e.getMessage() + "");
                }
            }
        }
    }
    /**
     * Same removal as removeBond, with isBonding set during the removal and cleared after a
     * 10-second wait on the calling thread.
     */
    private void removeBondHID() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();
        Log.i("removeBond", "removeBond");
        isBonding = true;
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                try {
                    if (device.getAddress().contains(deviceMac)) {
                        Class<?> btClass = Class
                                .forName("android.bluetooth.BluetoothDevice");
                        Method removeBondMethod = btClass
                                .getMethod("removeBond");
                        Log.i("!!",
                                ((Boolean) removeBondMethod.invoke(device))
                                        .toString());
                    }

                } catch (Exception e) {
                    Log.e("fail", e.getMessage() + "");
                }
            }
        }
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                    isBonding = false;
                    Log.d("tag", "createBondHID");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        runnable.run();
    }

    /**
     * isConnecting is set before the retrieve so that check ticks skip scanning until a manager
     * callback or a keep-alive run clears it.
     */
    private void reConnectPairDevice() {
        isConnecting = true;
        freebeeManager.retrieveDevice(deviceMac);
    }

    /**
     * Runs when a HID near scan ends: the first collected device whose address equals deviceMac is
     * connected through the input-device profile, and isBonding is cleared once connect is invoked
     * without an exception.
     */
    private Handler scanHandlerNearHID = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (listRowArray.size() > 0) {
                        for (int i=0 ; i<listRowArray.size() ; i++){
                            Log.i("scanHandler", i + "");
                            Log.i("scanHandler", listRowArray.get(i).getAddress());
                            if (listRowArray.get(i).getAddress().equals(deviceMac)) {
                                final BluetoothDevice device = listRowArray.get(i);

                                BluetoothAdapter.getDefaultAdapter().getProfileProxy(BLEService.this, new BluetoothProfile.ServiceListener() {

                                    @Override
                                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                        try {
                                            final Class<?> clazz = Class.forName("android.bluetooth.BluetoothInputDevice");
                                            final Object obj = clazz.cast(proxy);

                                            final Method connectMethod = clazz.getDeclaredMethod("connect", new Class[] { BluetoothDevice.class });
                                            final boolean resultCode = (Boolean) connectMethod.invoke(obj, new Object[] {device });
                                            Log.i("BluetoothInputDevice", resultCode +"");
                                            isBonding = false;

                                        } catch (ClassNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (NoSuchMethodException e) {
                                            e.printStackTrace();
                                        } catch (InvocationTargetException e) {
                                            e.printStackTrace();
                                        } catch (IllegalAccessException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onServiceDisconnected(int profile) {
                                        Log.d("wtf","onservice disconnected " + profile);
                                    }
                                }, PROFILE_INPUT_DEVICE);
                                // This break leaves the for loop, so at most one device is
                                // connected; the next break leaves the switch.
                                break;
                            }
                        }
                    }
                    break;
            }
        }

    };
    /**
     * Runs on the main looper when a near scan ends, either through its 6-second timer or early
     * from getDevice.
     */
    private Handler scanHandlerNear = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (listRowArray.size() > 0) {
                        // only the first scanned device is checked
                        for (int i=0 ; i<listRowArray.size() ; i++){
                            Log.i("scanHandler", i + "");
                            Log.i("scanHandler", listRowArray.get(i).getAddress());
                            if (listRowArray.get(i).getAddress().equals(deviceMac)) {
                                // getDevice already retrieves the target when it is reported; if
                                // the target was also the first device collected, this retrieves
                                // it a second time and sets isConnecting.
                                reConnectPairDevice();
                            }
                            break;
                        }
                    }
                    break;
            }
        }

    };
    /**
     * Runs when a 2-second plain scan ends; unlike scanHandlerNear it calls retrieveDevice
     * directly, so isConnecting is not set.
     */
    private Handler scanHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i("scanHandler size", listRowArray.size() + "");
                    if (listRowArray.size() > 0 ) {
                        // only the first scanned device is checked
                        for (int i=0 ; i<listRowArray.size() ; i++){
                            Log.i("scanHandler", i + "");
                            Log.i("scanHandler", listRowArray.get(i).getAddress());
                            if (listRowArray.get(i).getAddress().equals(deviceMac)) {
                                freebeeManager.retrieveDevice(deviceMac);
                            }
                            break;
                        }

                    }
                    break;
            }
        }

    };

    /**
     * Clears the result list so only this scan's devices are checked, drops the manager's
     * connection when isConnect reports one, then starts the scan.
     */
    void startScan() {
        listRowArray.clear();
        if(freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanImp();
    }

    /**
     * Called from ScanTimerTask on the timer thread; cancelling scanTimer there stops the 2 s
     * periodic task after its first run, and the message moves the result check to scanHandler's
     * looper.
     */
    void stopScan() {
        freebeeManager.stopScanImp();
        scanTimer.cancel();
        Message msg = new Message();
        msg.what = 1;
        scanHandler.sendMessage(msg);
    }

    class ScanTimerTask extends TimerTask {

        @Override
        public void run() {
            stopScan();
        }

    }
    void startScanNear() {
        Log.i("startScanNear","Start");
        listRowArray.clear();
        isScaning = true;
        if(freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanImp();
    }

    /**
     * Reached from the 6 s timer task and from getDevice when the target is seen; both may run for
     * one scan, and Timer.cancel has no effect the second time, but each call posts its own
     * message to scanHandlerNear.
     */
    void stopScanNear() {
        Log.i("stopScanNear","Stop");
        isScaning = false;
        freebeeManager.stopScanImp();
        scanTimer.cancel();
        Message msg = new Message();
        msg.what = 1;
        scanHandlerNear.sendMessage(msg);
    }
    class ScanNearTimerTask extends TimerTask {

        @Override
        public void run() {
            stopScanNear();
        }

    }
    /**
     * Same steps as startScanNear; the matching stop is stopScanNearHID, driven by scanHIDTimer.
     */
    void startScanNearHID() {
        Log.i("startScanNearHID","Start");
        listRowArray.clear();
        isScaning = true;
        if(freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }
        freebeeManager.startScanImp();
    }

    /**
     * Cancels scanHIDTimer so the 2 s task fires once, then hands the results to
     * scanHandlerNearHID.
     */
    void stopScanNearHID() {
        Log.i("stopScanNearHID","Stop");
        freebeeManager.stopScanImp();
        isScaning = false;
        scanHIDTimer.cancel();
        Message msg = new Message();
        msg.what = 1;
        scanHandlerNearHID.sendMessage(msg);
    }
    class ScanNearHIDTimerTask extends TimerTask {

        @Override
        public void run() {
            stopScanNearHID();
        }

    }

    /**
     * Static; needs freebeeManager to be set.
     */
    public static boolean isBleServiceConnect() {
        return freebeeManager.isConnect2();
    }

    /**
     * Every reported device is appended for the scan handlers; a device whose address equals
     * deviceMac ends the near scan early and is retrieved at once, without setting isConnecting.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
        listRowArray.add(device);
        if (device.getAddress().equals(deviceMac)) {
            stopScanNear();
            freebeeManager.retrieveDevice(deviceMac);
        }

    }

    /**
     * These manager callbacks clear isConnecting so the next check tick may scan or reconnect
     * again.
     */
    @Override
    public void deviceReady() {
        isConnecting = false;
        Log.i("RRRRRRRR", "RRR");
    }
    @Override
    public void noDevice() {
        isConnecting = false;
    }
    /**
     * Converts the data to a hex string and acts only when it starts with "CA". Example: for
     * "CA0102053F", readCommandType is "CA" and commandCount is "05"; such a string needs at least
     * 8 characters, or substring throws StringIndexOutOfBoundsException.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        final String readString = freebeeManager.byteArrayToHexString(data);
        Log.i("readApi from service",freebeeManager.byteArrayToHexString(data));
        String readCommandType = readString.substring(0,2);
        Log.i("readCommandType ",readCommandType);
        isConnecting = false;
        if(readCommandType.equals("CA")){
            String commandCount = readString.substring(6,8);
            Log.i("commandCount ",commandCount);
            // The action depends on commandMode as read on the last start or check tick.
            if(commandMode == FINDDEVICE){
                sound();
                Log.i("FINDDEVICE ","WEEEEEEEEEEEEEE");
            }else if(commandMode == PICTURE){
                Log.i("PICTURE ","WEEEEEEEEEEEEEE");
                // inKeyguardRestrictedInputMode is true while the lock screen is shown; a locked
                // phone gets no camera action.
                KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                boolean isScreenLock = km.inKeyguardRestrictedInputMode();
                Log.i("isScreenLock ",isScreenLock+"");
                if(!isScreenLock){
                    if(camera_front){
                        SharedPreferences settings = getSharedPreferences("SPECTRE",
                                Context.MODE_PRIVATE);
                        settings.edit().putBoolean("PressButton",true).commit();
                    }else{
                        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                        // service context.
                        Intent dialogIntent = new Intent(this, PhotoFromServiceActivity.class);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                    }
                }
            }else if (commandMode == MUSIC){
                Log.i("MUSIC ","WEEEEEEEEEEEEEE");
                KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                boolean isScreenLock = km.inKeyguardRestrictedInputMode();
                Log.i("isScreenLock ",isScreenLock+"");
                if(!isScreenLock){
                    if(music_open){
                        SharedPreferences settings = getSharedPreferences("SPECTRE",
                                Context.MODE_PRIVATE);
                        // Two separate edits, each committed synchronously, write "PressButton"
                        // and then "PressCount".
                        settings.edit().putBoolean("PressButton",true).commit();
                        settings.edit().putString("PressCount",commandCount).commit();
                    }else{
                        Intent dialogIntent = new Intent(this, NowplayingActivity.class);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                    }
                } else if(music_open){
                    SharedPreferences settings = getSharedPreferences("SPECTRE",
                            Context.MODE_PRIVATE);
                    settings.edit().putBoolean("PressButton",true).commit();
                    settings.edit().putString("PressCount",commandCount).commit();
                }
            }
        }
    }
    /**
     * Runs a 2 s plain scan: the timer's first run calls stopScan, which cancels the timer and
     * checks the results.
     */
    public class scanThread implements Runnable {
        public void run() {
            listRowArray.clear();
            scanTimer = new Timer();
            scanTimer.schedule(new ScanTimerTask(), 2000,	2000);
            startScan();
        }
    }
    public class scanNearHIDThread implements Runnable {
        public void run() {
            listRowArray.clear();
            // The previous HID timer is cancelled before a new one replaces it.
            scanHIDTimer.cancel();
            scanHIDTimer = new Timer();
            scanHIDTimer.schedule(new ScanNearHIDTimerTask(), 2000,	2000);
            startScanNearHID();
        }
    }

    /**
     * Runs a 6 s near scan started by findDeviceLogic from a check tick; the timer task ends it
     * through stopScanNear unless getDevice ends it first.
     */
    public class scanNearThread implements Runnable {
        public void run() {
            listRowArray.clear();
            scanTimer = new Timer();
            scanTimer.schedule(new ScanNearTimerTask(), 6000,	6000);
            startScanNear();
        }
    }
}
