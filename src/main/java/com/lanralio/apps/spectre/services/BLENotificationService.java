/*
 * Turns incoming call, SMS and social-app events into BLE alert writes to a paired device through
 * FreebeeManager. Each receive method sets a static flag and mirrors it in the "SPECTRE"
 * preferences. If no send is in progress, sendNotificationBLE looks up the device MAC and asks
 * FreebeeManager to retrieve the device. FreebeeManager then calls back here. deviceReady writes
 * the highest-priority pending event, readApi clears that event and writes the next one or
 * disconnects, and noDevice retries a few times before giving up. A repeating daemon timer drops
 * the in-memory call flag once the phone receiver no longer reports an incoming call.
 */
package com.lanralio.apps.spectre.services;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BLENotificationService extends Service implements FreebeeManager.FreebeeManagerCallback{

	/**
	 * Settings.Secure key whose value lists the enabled notification listener components as
	 * colon-separated flattened component names.
	 */
	private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not created;
	 * other components reach the receive methods through it.
	 */
	public static BLENotificationService bLENotificationService = null;
	/**
	 * Assigned in sendNotificationBLE; closeBLE and the set methods use it, and they are only
	 * reached from FreebeeManager callbacks that follow that call.
	 */
	static FreebeeManager freebeeManager;
	/**
	 * Counts consecutive noDevice retries; deviceReady resets it to 0, and so does giving up after
	 * the third retry.
	 */
	static int bluetoothFailcount = 0;

	/**
	 * Set after onStartCommand schedules the timer and cleared in onDestroy;
	 * NotificationMonitorService starts this service whenever it is false.
	 */
	public static Boolean isStart = false;
	/**
	 * Pending-event flags, each mirrored in preferences under the same key name; a call outranks
	 * an SMS, which outranks a social notification, in deviceReady and readApi.
	 */
	public static Boolean haveCall = false;
	public static Boolean haveSMS = false;
	public static Boolean haveSNS = false;
	public static Boolean isFront = false;

	private static Boolean isSending = false;
	/**
	 * True from retrieveDevice until closeBLE or a retry. While it is set, the receive methods only record
	 * their flag, and the deviceReady and readApi chain picks that flag up on the open connection.
	 */
	public static Boolean isSendingBLE = false;

	private static Timer timer = new Timer(true);

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() 
	{
		bLENotificationService = this;
		startForeground(0, new Notification());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // The system passes a null intent when it restarts a sticky service after its process was
	    // killed; here the service stops instead of running without a request.
	    if (intent == null) 
	    {
	        Log.i("onStartCommand", "WTF");
	        stopSelf();
	        stopService(new Intent(this, BLENotificationService.class));
	        return START_NOT_STICKY;
	    }
	    try{
	    	// Each start command replaces the daemon timer with a new one. The first run is after
	    	// 60 s, then it repeats every 60 s. Being a daemon thread, it does not keep the process
	    	// alive.
	    	timer.cancel();
	    	timer = new Timer(true);
	    	timer.schedule(new BLETimerTask(), 60000, 60000);
    	}catch (NullPointerException e) {
    		Log.i("BLENotificationService","onStartCommand");
    		Log.i("BLENotificationService", e.toString());
			stopSelf();
			stopService(new Intent(this, BLENotificationService.class));
			return START_NOT_STICKY;
		}
	    isStart = true;
	    // The superclass default return asks the system to restart the service after its process
	    // is killed, which is what leads to the null-intent case above.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// After this, calls through bLENotificationService throw NullPointerException, which
		// NotificationMonitorService catches by starting the service again.
		isStart = false;
		timer.cancel();
		bLENotificationService = null;
		super.onDestroy();
	}

	/**
	 * Records a pending call in memory and in preferences (apply() writes asynchronously), then
	 * opens a BLE send unless one is already under way.
	 */
	public void receiveCall() 
	{
		haveCall = true;
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		settings.edit().putBoolean("haveCall", true).apply();
		Log.i("receiveNotificationA",haveCall.toString());
		Log.i("isSendingBLE",isSendingBLE.toString());

    	if(!isSendingBLE)
    	{
    		Log.i("receiveCall", "ready for send");
    		sendNotificationBLE();
    	}
    	
		// A new 60 s timer is made only when no Timer object exists; an existing one, even a
		// cancelled one, is left in place.
		if(timer == null){
			try{
				timer = new Timer(true);
				timer.schedule(new BLETimerTask(), 60000, 60000);
			}catch (NullPointerException e) {
	    		Log.i("receiveCall","receiveCall");
	    		Log.i("receiveCall", e.toString());
	    	}
		}
	}

	/**
	 * Same flow as receiveCall but for the SMS flag; NotificationMonitorService also calls it for
	 * mail-app notifications.
	 */
	public void receiveSMS() 
	{
		haveSMS = true;
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		settings.edit().putBoolean("haveSMS", true).apply();
		Log.i("receiveSMS",haveSMS.toString());
		Log.i("isSendingBLE",isSendingBLE.toString());

		if(!isSendingBLE)
		{
			Log.i("receiveSMS", "ready for send");
			sendNotificationBLE();
		}

		if(timer == null){
			try{
				timer = new Timer(true);
				timer.schedule(new BLETimerTask(), 60000, 60000);
			}catch (NullPointerException e) {
				Log.i("receiveSMS","receiveSMS");
				Log.i("receiveSMS", e.toString());
			}
		}
	}
	
	/**
	 * Splits the secure setting on ':' and unflattens each entry; entries that fail to parse are
	 * skipped, and an empty or missing setting gives false. For example, "a.b/a.b.X:c.d/c.d.Y"
	 * with package c.d matches on the second entry.
	 */
	private boolean isNotifacationEnabled() {
	        String pkgName = getPackageName();
	        final String flat = Settings.Secure.getString(getContentResolver(),
	                ENABLED_NOTIFICATION_LISTENERS);
	        if (!TextUtils.isEmpty(flat)) {
	            final String[] names = flat.split(":");
	            for (int i = 0; i < names.length; i++) {
	                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
	                if (cn != null) {
	                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
	                        return true;
	                    }
	                }
	            }
	        }
	        return false;
	    }

	/**
	 * Same flow as receiveCall but for the social-notification flag.
	 */
	public void receiveNotification() 
	{
		haveSNS = true;
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		settings.edit().putBoolean("haveSNS", true).apply();
		Log.i("receiveNotification",haveSNS.toString());
		Log.i("isSendingBLE",isSendingBLE.toString());

		if(!isSendingBLE)
		{
			Log.i("receiveNotification", "ready for send");
			sendNotificationBLE();
		}

		if(timer == null){
			try{
				timer = new Timer(true);
				timer.schedule(new BLETimerTask(), 60000, 60000);
			}catch (NullPointerException e) {
				Log.i("receiveNotification","receiveNotification");
				Log.i("receiveNotification", e.toString());
			}
		}
	}

	/**
	 * Finds the target MAC with two queries: the stored USERID selects spectre_user.userDeviceId,
	 * and that id selects spectre_device.deviceMac. For example, USERID 5 with userDeviceId "12"
	 * gives the MAC of device row 12.
	 */
	private void sendNotificationBLE(){
		String deviceMac = "";
		long deviceId = 0;
		MyDBHelper dbhelper = new MyDBHelper(this);
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
    	SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
    	long userId = settings.getLong("USERID", 0);
    	Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[] {""+userId});
		// Without a user or device row the MAC stays empty, and nothing is sent.
		String deviceIdString = cursor.moveToFirst() ? cursor.getString(0) : "0";
		deviceId = Long.valueOf(deviceIdString);
		cursor.close();
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[] {""+deviceId});
		if (cursor.moveToFirst()) deviceMac = cursor.getString(0);
    	db.close();
		cursor.close();
    	dbhelper.close();
    	
    	Log.i("sendNotificationBLE","Start");
    	try {
    		freebeeManager = FreebeeManager.getInstance(this);
    		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With Bluetooth off nothing is sent, and the flags stay set for the next connection
            // that reaches deviceReady.
            if (mBluetoothAdapter.isEnabled())
            {
				try{
            		Log.i("sendNotificationBLE", "BLE Enable");
                	if(BLEService.isBleServiceConnect())
                	{
                		if(!deviceMac.isEmpty())
                		{
		    	    		Log.i("sendNotificationBLE", "GOGOGO");
		    	    		// The callback must be registered before retrieveDevice so that
		    	    		// deviceReady, noDevice and readApi reach this service.
		    	    		freebeeManager.setCallback(this);
		    	    		freebeeManager.retrieveDevice(deviceMac);
		    	    		isSendingBLE = true;
		    	    	}else{
		    	    		isSending = false;
		    	    	}
                	}
	    		} catch (NullPointerException e) {
	    			Log.i("NullPointerException", e.toString());
	    			// Stopping leads to onDestroy, which clears the static instance and the timer.
	    			stopSelf();
	    		}
            }
    	}catch (ClassCastException e) {
			Log.i("ClassCastException", e.toString());
			stopSelf();
		}
	}

	/**
	 * Left empty; this service only reacts to deviceReady and noDevice, not to discovered devices.
	 */
	@Override
	public void getDevice(BluetoothDevice device) {
		
	}

    // Schedules a restart of this service one second after the task is removed.
    @Override
    public void onTaskRemoved(Intent rootIntent) 
    {
    	// The restart intent names this class explicitly; the PendingIntent uses request code 1
    	// and FLAG_ONE_SHOT.
    	Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so while asleep the restart fires at the next
        // wake-up.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        int onTaskRemovedCount = settings.getInt("onTaskRemovedN", 0);
        // commit() writes synchronously, so the incremented count is stored before the task
        // teardown continues.
        settings.edit().putInt("onTaskRemovedN", ++onTaskRemovedCount).commit();
        super.onTaskRemoved(rootIntent);
    }
    
	@Override
	public void deviceReady() {
		Log.i("deviceReady",haveSNS.toString());
		bluetoothFailcount = 0;
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		boolean savedHaveCall = settings.getBoolean("haveCall", false);
		boolean savedHaveSMS = settings.getBoolean("haveSMS", false);
		boolean savedHaveSNS = settings.getBoolean("haveSNS", false);
		
		if(haveCall || savedHaveCall)
		{
			setCallBLE();
		}else{
			if(haveSMS || savedHaveSMS)
			{
				setSMSBLE();
			}else{
				if(haveSNS || savedHaveSNS)
				{
					setSNSBLE();
				}else{					
					closeBLE();
				}
			}
		}
	}
	@Override
	public void noDevice() {
		
    	// Starting from 0, the first three noDevice calls each retry (count 1, 2, 3); the fourth
    	// resets the count and closes, so at most four connection attempts are made.
    	if(bluetoothFailcount<3)
    	{
    		bluetoothFailcount++;
    		// Set again only if the retry connects, so a retry that cannot start leaves later
    		// events free to send.
    		isSendingBLE = false;
    		sendNotificationBLE();
    	}else{
    		bluetoothFailcount = 0;
    		closeBLE();
    	}
    }

	@Override
	public void readApi(int apiCode, byte[] data) {
		if(apiCode == FreebeeManager.api_set_call){
			haveCall = false;
			getSharedPreferences("SPECTRE", MODE_PRIVATE).edit().putBoolean("haveCall", false).apply();
			// Marks the call as handled in the receiver's shared flag, which BLETimerTask also
			// reads.
			PhoneBroadcastReceiver.isIncoming = false;
			if(haveSMS){				
				setSMSBLE();
			}else{
				if(haveSNS){
					setSNSBLE();
				}else{
					closeBLE();
				}
			}
		}else{
			if(apiCode == FreebeeManager.api_set_sms){
				haveSMS = false;
				getSharedPreferences("SPECTRE", MODE_PRIVATE).edit().putBoolean("haveSMS", false).apply();
				if(haveSNS){
					setSNSBLE();
				}else{
					closeBLE();
				}
			}else{
				if(apiCode == FreebeeManager.api_set_sns){
					haveSNS = false;
					getSharedPreferences("SPECTRE", MODE_PRIVATE).edit().putBoolean("haveSNS", false).apply();
					closeBLE();
				}else{
					closeBLE();
				}
			}
		}
	}
	/**
	 * Disconnects and clears isSendingBLE, so the next receive call opens a new connection.
	 */
	private void closeBLE(){
		isSending = false;
		freebeeManager.disconnectDevice();
		isSendingBLE = false;
		if(timer == null){
			timer = new Timer(true);
			timer.schedule(new BLETimerTask(), 60000, 60000);
		}
	}
	
	/**
	 * Chooses the call command by the Product preference (default "Basic") and, for other
	 * products, by isVibration (default true). It writes the bytes under api_set_call, and the
	 * matching readApi callback continues the chain.
	 */
	private void setCallBLE(){
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		Boolean isVibration = settings.getBoolean("isVibration", true);
		String product = settings.getString("Product", "Basic");
		if(product.equals("Basic")){
			String mess = "6704001E895A";
			freebeeManager.writeApi(FreebeeManager.api_set_call, FreebeeManager.hexStringToByteArray(mess));
			Log.i("Call coming ", mess);
		}else{
    		if(isVibration){
    			String mess = "70058F001E225A";
    			freebeeManager.writeApi(FreebeeManager.api_set_call, FreebeeManager.hexStringToByteArray(mess));
    			Log.i("Call coming ", mess);					    				
    		}else{
    			String mess = "70050F001EA25A";
    			freebeeManager.writeApi(FreebeeManager.api_set_call, FreebeeManager.hexStringToByteArray(mess));
    			Log.i("Call coming ", mess);					    				
    		}
		}
	}
	/**
	 * Same selection as setCallBLE, writing the SMS command under api_set_sms.
	 */
	private void setSMSBLE(){
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		Boolean isVibration = settings.getBoolean("isVibration", true);
		String product = settings.getString("Product", "Basic");
		if(product.equals("Basic")){
			String mess = "6804001E8A5A";
			freebeeManager.writeApi(FreebeeManager.api_set_sms, FreebeeManager.hexStringToByteArray(mess));
			Log.i("SMS coming ", mess);
		}else{
    		if(isVibration){
    			String mess = "70059FFF1E315A";
    			freebeeManager.writeApi(FreebeeManager.api_set_sms, FreebeeManager.hexStringToByteArray(mess));
    			Log.i("SMS coming ", mess);					    				
    		}else{
    			String mess = "70051FFF1EB15A";
    			freebeeManager.writeApi(FreebeeManager.api_set_sms, FreebeeManager.hexStringToByteArray(mess));
    			Log.i("SMS coming ", mess);					    				
    		}
		}
	}
	/**
	 * Same selection as setCallBLE, writing the social command under api_set_sns.
	 */
	private void setSNSBLE(){
		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		Boolean isVibration = settings.getBoolean("isVibration", true);
		String product = settings.getString("Product", "Basic");
		if(product.equals("Basic")){
			String mess = "6B04001E8D5A";
			freebeeManager.writeApi(FreebeeManager.api_set_sns, FreebeeManager.hexStringToByteArray(mess));
			Log.i("SNS coming ", mess);
		}else{
    		if(isVibration){
    			String mess = "7005AFFF1E415A";
    			freebeeManager.writeApi(FreebeeManager.api_set_sns, FreebeeManager.hexStringToByteArray(mess));
    			Log.i("SNS coming ", mess);					    				
    		}else{
    			String mess = "70052FFF1EC15A";
    			freebeeManager.writeApi(FreebeeManager.api_set_sns, FreebeeManager.hexStringToByteArray(mess));
    			Log.i("SNS coming ", mess);					    				
    		}
		}
	}
	
	/**
	 * Runs every 60 s on the timer's daemon thread. If a call is pending but
	 * PhoneBroadcastReceiver no longer reports an incoming call, it drops only the in-memory call
	 * flag; the persisted one is left unchanged.
	 */
	public class BLETimerTask extends TimerTask {

		@Override
		public void run() {
			if(haveCall){
				KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
				if(!PhoneBroadcastReceiver.isIncoming)
				{
					haveCall = false;
				}
			}
			Log.i("BLETimerTask:", new Date().toString());
		}
	}

}
