/*
 * Listens for posted notifications and forwards those from chosen messaging, social and mail apps
 * to BLENotificationService. For each notification it first starts BLENotificationService and
 * BLEService if their isStart flags are false. Then, only while Bluetooth is enabled, it matches
 * the package name. Social packages trigger receiveNotification when the isSocial preference is
 * on, and mail packages trigger receiveSMS when isEmail is on. If the static service instance is
 * missing, the resulting NullPointerException starts that service instead. Like
 * BLENotificationService, it schedules its own restart when its task is removed.
 */
package com.lanralio.apps.spectre.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationMonitorService extends NotificationListenerService{
	
	/**
	 * Social and messaging package names; a listed match in onNotificationPosted leads to
	 * receiveNotification.
	 */
	static final String SKYPEPKGNAME = "com.skype.raider";
	static final String LINEPKGNAME = "jp.naver.line.android";
	static final String WECHATPKGNAME = "com.tencent.mm";
	static final String WHATSAPPPKGNAME = "com.whatsapp";
	static final String TWITERPKGNAME = "com.twitter.android";
	static final String FACEBOOKPKGNAME = "com.facebook.katana";
	static final String FACEBOOKMSGPKGNAME = "com.facebook.orca";
	static final String LINKEDINPKGNAME = "com.linkedin.android";
	static final String GOOGLEPLUSPKGNAME = "com.google.android.apps.plus";
	static final String RUOKPKGNAME = "ru.ok.android";
	static final String VKPKGNAME = "com.vkontakte.android";
	static final String IMOPKGNAME = "com.imo.android.imoim";
	static final String ZALOPKGNAME = "com.zing.zalo";
	static final String ASKFMPKGNAME = "com.askfm";
	static final String QQIPKGNAME = "com.tencent.mobileqqi";
	static final String QQPKGNAME = "com.tencent.mobileqq";
	static final String BBMPKGNAME = "com.bbm";
	static final String HANGOUTPKGNAME = "com.google.android.talk";
	static final String KAKAOPKGNAME = "com.kakao.talk";
	static final String SNAPECHATPKGNAME = "com.snapchat.android";
	static final String INSTAGRAMPKGNAME = "com.instagram.android";
	static final String YOUTUBEPKGNAME = "com.google.android.youtube";
	static final String REDDITPKGNAME = "com.reddit.frontpage";
	static final String PINTERESTPKGNAME = "com.pinterest";
	static final String TELEGRAMPKGNAME = "org.telegram.messenger";
	static final String FLICKRPKGNAME = "com.yahoo.mobile.client.android.flickr";
	static final String VIBERPKGNAME = "com.viber.voip";

	/**
	 * Mail package names; matches go through receiveSMS, so mail shares the SMS flag and the SMS
	 * alert command.
	 */
	static final String EMAILPKGNAME = "com.android.email";
	static final String GEMAILPKGNAME = "com.google.android.gm";
	static final String SAMSUNGMAIL = "com.samsung.android.email.provider";
	static final String YAHOOMAIL = "com.yahoo.mobile.client.android.mail";
	static final String MSMAIL = "com.microsoft.office.outlook";
	static final String RUMAIL = "ru.mail.mailapp";
	static final String MYMAIL = "com.my.mail";
	static final String ASUSMAIL = "com.asus.email";
	static final String INBOXMAIL = "com.google.android.apps.inbox";
	static final String NINEMAIL = "com.ninefolders.hd3";

	static boolean isStart = false;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) 
    {    	
    	Log.i("SevenNLS","Notification getPackageName "+sbn.getPackageName());
    	Log.i("SevenNLS","Notification getNotification "+sbn.getNotification());
    	
    	// startService returns before the service is created, so bLENotificationService may still
    	// be null below; the NullPointerException branch covers that.
    	if(!BLENotificationService.isStart){    		
            Intent intent0 = new Intent(this, BLENotificationService.class);
            startService(intent0);
    	}
    	
    	if(!BLEService.isStart){
            Intent intent = new Intent(this, BLEService.class);
            startService(intent);
    	}
    	
    	// With Bluetooth off the notification is dropped here, and no pending flag is recorded for
    	// it.
    	final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()){

	    	// Exact, case-sensitive comparisons against the listed constants. The social list is
	    	// tested first, so a package takes at most one branch, and packages not listed are
	    	// ignored.
	    	if(sbn.getPackageName().equals(LINEPKGNAME) 
	    			|| sbn.getPackageName().equals(WECHATPKGNAME)
	    			|| sbn.getPackageName().equals(SKYPEPKGNAME)
	    			|| sbn.getPackageName().equals(FACEBOOKPKGNAME)
	    			|| sbn.getPackageName().equals(FACEBOOKMSGPKGNAME)
	    			|| sbn.getPackageName().equals(WHATSAPPPKGNAME)
	    			|| sbn.getPackageName().equals(INSTAGRAMPKGNAME)
	    			|| sbn.getPackageName().equals(VIBERPKGNAME)
	    			|| sbn.getPackageName().equals(TELEGRAMPKGNAME)
	    			|| sbn.getPackageName().equals(KAKAOPKGNAME)
	    			|| sbn.getPackageName().equals(IMOPKGNAME)
	    			|| sbn.getPackageName().equals(ZALOPKGNAME)
	    			|| sbn.getPackageName().equals(BBMPKGNAME)
	    			|| sbn.getPackageName().equals(TWITERPKGNAME)
	    			|| sbn.getPackageName().equals(QQPKGNAME)
	    			|| sbn.getPackageName().equals(QQIPKGNAME)
	    			|| sbn.getPackageName().equals(YOUTUBEPKGNAME)
	    			|| sbn.getPackageName().equals(REDDITPKGNAME)
	    			|| sbn.getPackageName().equals(PINTERESTPKGNAME)
	    			|| sbn.getPackageName().equals(ASKFMPKGNAME)
	    			|| sbn.getPackageName().equals(FLICKRPKGNAME)
	    			|| sbn.getPackageName().equals(GOOGLEPLUSPKGNAME)
	    			|| sbn.getPackageName().equals(LINKEDINPKGNAME)
	    			|| sbn.getPackageName().equals(RUOKPKGNAME)
	    			|| sbn.getPackageName().equals(VKPKGNAME)
	    			|| sbn.getPackageName().equals(HANGOUTPKGNAME)){	    		
	    		Log.i("SevenNLS","social");
	    		SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
		    	// Defaults to false, so social forwarding stays off until the setting is saved as
		    	// true.
		    	boolean checkSocial = settings.getBoolean("isSocial", false);
		    	if(checkSocial){
		    		 try{
					     BLENotificationService.bLENotificationService.receiveNotification();
			    	 }catch (NullPointerException e) {
			    		 // Only starts the service; this notification sets no flag, because
			    		 // receiveNotification never ran.
			    		 Intent intent0 = new Intent(this, BLENotificationService.class);
				         startService(intent0);
			    		 Log.i("NullPointerException", e.toString());
			    	 }
		    	 }
	
	    	}else{	    		
	    		if(sbn.getPackageName().equals(EMAILPKGNAME) 
	    				|| sbn.getPackageName().equals(GEMAILPKGNAME)
	    				|| sbn.getPackageName().equals(YAHOOMAIL)
	    				|| sbn.getPackageName().equals(MSMAIL)
	    				|| sbn.getPackageName().equals(SAMSUNGMAIL)
	    				|| sbn.getPackageName().equals(RUMAIL)
	    				|| sbn.getPackageName().equals(ASUSMAIL)
	    				|| sbn.getPackageName().equals(INBOXMAIL)
	    				|| sbn.getPackageName().equals(MYMAIL)
	    				|| sbn.getPackageName().equals(NINEMAIL)){
	    			Log.i("SevenNLS","mail");
	    			SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
			    	// Defaults to false, so mail forwarding stays off until the setting is saved
			    	// as true.
			    	boolean checkEmail = settings.getBoolean("isEmail", false);
			    	if(checkEmail){
			    		 try{
						     // Reaches the same flag and alert command as an incoming SMS.
						     BLENotificationService.bLENotificationService.receiveSMS();
				    	 }catch (NullPointerException e) {
				    		 Intent intent0 = new Intent(this, BLENotificationService.class);
					         startService(intent0);
				    		 Log.i("NullPointerException", e.toString());
				    	 }
			    	}
	
	    		}
	    	}
        }

    }
    
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate() {
        super.onCreate();
	    startForeground(0, new Notification());

    }

	@Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

                // Removal only logs; it does not clear any pending flag in BLENotificationService.
                Log.i("SevenNLS","Notification removed");

    }

	// Schedules a restart of this service one second after the task is removed.
	@Override
	public void onTaskRemoved(Intent rootIntent) 
    {
    	// Request code 1 matches BLENotificationService's, but the explicit component differs, so
    	// the two PendingIntents stay distinct.
    	Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // Counted under its own key, separate from BLENotificationService's "onTaskRemovedN".
        int onTaskRemovedCount = settings.getInt("onTaskRemoved", 0);
        settings.edit().putInt("onTaskRemoved", ++onTaskRemovedCount).commit();
        super.onTaskRemoved(rootIntent);
    }

}
