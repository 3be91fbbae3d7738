/*
 * Builds a watch summary screen from the "SPECTRE" shared preferences: the product picture, the
 * battery level, how long ago data was last synced, and an expandable list of notification
 * toggles, the daily alarm and a settings summary. The inner adapter reads preferences, and for
 * the settings row one user record from the local database, each time it builds a row. Two timers
 * post to handlers on the main thread. One is created in onResume and cancelled in onPause, and
 * refreshes the sync age every minute. The other runs from onCreate to onDestroy and rebuilds the
 * alarm row every second while isTimer is set.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.services.BLEService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

// *****
// MyWatchActivity
// *****
public class MyWatchActivity extends AppCompatActivity {

    /**
     * List with three groups (notifications, time sync, settings), filled by the ExpandableAdapter
     * built at the end of onCreate and collapsed or expanded by clockHandler to force the alarm
     * row to redraw.
     */
    ExpandableListView expandableListView;

    /**
     * Time of the last stored record in whole seconds since the epoch, read from the
     * "LastRecordTime" preference on each sync-age refresh; 0 when the preference is absent.
     */
    int lastDataBaseRecord = 0;

    /**
     * Receives the "updated N days/hours/minutes ago" text written by checkHandler.
     */
    TextView textViewUpdateDes;

    ExpandableAdapter viewAdapter;

    /**
     * Points to the most recently inflated alarm row, replaced each time the adapter rebuilds that
     * child.
     */
    LinearLayout updateLayout;

    ImageView imageViewMenu;

    /**
     * Recreated in every onResume because a cancelled java.util.Timer cannot schedule new tasks,
     * and onPause cancels it.
     */
    Timer checkDataBaseTimer;

    /**
     * Created once in onCreate and cancelled in onDestroy, so the one-second tick runs for the
     * whole life of the activity, including while it is paused.
     */
    Timer clockTimer;

    /**
     * Product name from preferences ("Basic" by default); it decides whether the battery row and
     * the vibration toggle appear and which watch picture is shown.
     */
    String product = "";

    LinearLayout linearLayoutBattery;
    ImageView imageViewBattery;
    TextView textViewBattery;
    ImageView imageViewWatch;
    TextView textViewProduct;

    /**
     * Time zone ID of the second clock, taken from the "TimeZoneArea" preference when the alarm
     * row shows the second time zone.
     */
    String timezoneArea;
    TextView textViewSecondTimeZone;
    TextView textViewSecondTimeZoneGMT;
    TextView textViewSecondDate;
    TextView textViewSecondTime;

    /**
     * Second zone offset minus local offset in minutes, including a one-hour daylight-saving shift
     * for each side; for example local +01:00 and second +05:30 give 330 - 60 = 270.
     */
    int timeMin = 0;

    /**
     * Gates the per-second redraw in clockHandler; the alarm row sets it when the second time zone
     * is shown, and onGroupCollapsed clears it for the alarm group.
     */
    boolean isTimer = false;

    // *****
    // onCreate :  Parametes : savedInstanceState
    // *****
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call and setContentView must run before any findViewById below, or every
        // lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_watch);

        // *****
        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        // ********** Show the PRODUCT status and Battery status
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        // Product and battery are read once here, so later changes to these preferences show up
        // only when the activity is created again.
        product = settings.getString("Product", "Basic");
        int battery = settings.getInt("BATTERY", 100);

        linearLayoutBattery = (LinearLayout) findViewById(R.id.linearLayoutBattery);
        imageViewBattery = (ImageView) findViewById(R.id.imageViewBattery);
        textViewBattery = (TextView) findViewById(R.id.textViewBattery);
        // Basic watches hide the whole battery block; other products pick an icon by percentage
        // bands and show the number.
        if (product.equals("Basic")) linearLayoutBattery.setVisibility(View.GONE);
        else {
            // Bands run top-down: 80 and above shows the full icon, 60–79 the three-quarter icon,
            // 40–59 half, 20–39 quarter, below 20 empty; for example 65 fails the first test and
            // takes the second icon.
            if (battery > 79)
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery100));
            else if (battery > 59)
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery75));
            else if (battery > 39)
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery50));
            else if (battery > 19)
                imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery25));
            else imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.battery00));
            // Text is the raw stored integer with a percent sign, for example 65 becomes "65%";
            // the default of 100 applies when no battery value was ever saved.
            textViewBattery.setText(battery + "%");
        }
        imageViewWatch = (ImageView) findViewById(R.id.imageViewWatch);
        textViewProduct = (TextView) findViewById(R.id.textViewProduct);
        // Only Revolution and Impulse replace the picture and title; any other product keeps
        // whatever the layout defines.
        if (product.equals("Revolution")) {
            imageViewWatch.setImageDrawable(getResources().getDrawable(R.drawable.select_rev_watch));
            textViewProduct.setText(getString(R.string.watch_rev));
        }
        else if (product.equals("Impulse")) {
            imageViewWatch.setImageDrawable(getResources().getDrawable(R.drawable.select_ips_watch));
            textViewProduct.setText(getString(R.string.watch_ips));
        }

        // The view must be looked up before the message below is sent, because checkHandler writes
        // into it.
        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);

        // Posts a first sync-age refresh right away, so the text is filled before the 500 ms delay
        // of the repeating task set in onResume.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);

        // *****
        // group : Notification,Time Sync,Settings
        // *****
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();

        // Each group is a one-entry map under the key "group"; getGroupView reads that key, and
        // list order decides the group position the adapter branches on.
        Map<String, String> group1 = new HashMap<String, String>();
        group1.put("group", getResources().getString(R.string.menu_notifications));
        Map<String, String> group2 = new HashMap<String, String>();
        group2.put("group", getResources().getString(R.string.my_watch_time_sync));
        Map<String, String> group3 = new HashMap<String, String>();
        group3.put("group", getResources().getString(R.string.menu_settings));

        groups.add(group1);
        groups.add(group2);
        groups.add(group3);

        // *****
        // Child of Notification group :
        // Calls, Gmail, Social...
        // *****
        List<Map<String, String>> child1 = new ArrayList<Map<String, String>>();

        // Notification children use the key "child"; their positions 0–3 select the calls, mail,
        // social and vibration layouts in getChildView.
        Map<String, String> child1Data1 = new HashMap<String, String>();
        child1Data1.put("child", getResources().getString(R.string.notification_calls));
        Map<String, String> child1Data2 = new HashMap<String, String>();
        child1Data2.put("child", getResources().getString(R.string.notification_gmail));
        Map<String, String> child1Data3 = new HashMap<String, String>();
        child1Data3.put("child", getResources().getString(R.string.notification_socail));
        // The vibration entry is added only for non-Basic products, so Basic shows three
        // notification rows and the position-3 layout is not reached for it.
        Map<String, String> child1Data4 = new HashMap<String, String>();
        // ********** Vibration not shown for BASIC product
        if (!(product.equals("Basic"))) child1Data4.put("child", getResources().getString(R.string.notification_vibration));

        child1.add(child1Data1);
        child1.add(child1Data2);
        child1.add(child1Data3);
        if (!(product.equals("Basic"))) child1.add(child1Data4);

        // *****
        // Child of Time Sync group :
        // Daily Alarm
        // *****
        List<Map<String, String>> child2 = new ArrayList<Map<String, String>>();

        // The single time-sync child becomes the alarm row at group 1, child 0.
        Map<String, String> child2Data1 = new HashMap<String, String>();
        child2Data1.put("child", getResources().getString(R.string.notification_daily_alarm));
        child2.add(child2Data1);

        // *****
        // Child of Settings group
        // *****
        List<Map<String, String>> child3 = new ArrayList<Map<String, String>>();

        // Only the position matters for the settings child; getChildView builds that row from
        // preferences and the database and does not display this map's text.
        Map<String, String> child3Data1 = new HashMap<String, String>();
        child3Data1.put("child", "child3Data1");

        child3.add(child3Data1);

        // *****
        // Child of 3 group
        // *****
        List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
        // The order of the child lists must match the order of the groups, because
        // getChildrenCount and getChild index both lists by the same group position.
        childs.add(child1);
        childs.add(child2);
        childs.add(child3);

        // *****
        // viewAdapter
        // *****
        viewAdapter = new ExpandableAdapter(this, groups, childs);

        // *****
        // expandableListView
        // *****
        expandableListView.setAdapter(viewAdapter);

        // *****
        // Timer : 1000ms -> Clock
        // *****
        clockTimer = new Timer();
        // Starts at once and fires every 1000 ms; each tick only posts a message, and the UI work
        // happens in clockHandler on the main thread.
        clockTimer.schedule(new clockTimerTask(), 0, 1000);
    }

    /**
     * Schedules the sync-age refresh: the first run comes after 500 ms and then one every 60000 ms
     * while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // *****
        // Timer : 500ms wait for startup, 60s update
        // *****
        checkDataBaseTimer = new Timer();
        checkDataBaseTimer.schedule(new DataTask(), 500, 60000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops minute refreshes while paused; onResume builds a new Timer because this one cannot
        // be rescheduled.
        checkDataBaseTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the one-second tick; without this the timer thread would keep posting to
        // clockHandler after the activity is gone.
        clockTimer.cancel();
    }

    // *****
    // checkHandler
    // *****
    private Handler checkHandler = new Handler() {
        // Created while the activity is constructed on the main thread, so its messages are
        // handled there and it may touch views even when a Timer thread sends them.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // *****
                    // Check update information
                    // *****
                    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    // Re-reads the record time from preferences on each refresh, so a newer sync
                    // stored elsewhere shows up at the next tick.
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);
                    Calendar timeC = Calendar.getInstance();
                    // Current time cut to whole seconds, the same unit as the stored record time.
                    int timeNow = (int) (timeC.getTimeInMillis() / 1000);
                    // Age of the last record in seconds; zero or negative ages match no branch
                    // below and leave the previous text unchanged.
                    int secondsSinceUpdate = timeNow - lastDataBaseRecord;
                    // Picks the largest unit the age exceeds, using integer division: 90000 s is
                    // over 86400, and 90000/86400 = 1 gives the singular day text; 200000 s gives
                    // 2 and the plural. Exactly 86400 s falls through to the hour branch as 24
                    // hours.
                    if (secondsSinceUpdate > 86400) {
                        // For German the message puts a line break and a second phrase before the
                        // number; other languages get one line with the number after the first
                        // phrase.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (secondsSinceUpdate / 86400 > 1)
                                textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + (secondsSinceUpdate / 86400) + " " + getString(R.string.update_time_days));
                            else
                                textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + (secondsSinceUpdate / 86400) + " " + getString(R.string.update_time_day));
                        } else {
                            // The singular or plural unit string is chosen by whether the quotient
                            // is above 1.
                            if (secondsSinceUpdate / 86400 > 1)
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + (secondsSinceUpdate / 86400) + " " + getString(R.string.update_time_days));
                            else
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + (secondsSinceUpdate / 86400) + " " + getString(R.string.update_time_day));
                        }
                    } else if (secondsSinceUpdate > 3600)
                    {
                        // Hour branch for ages from 3601 to 86400 seconds; for example 7300 s
                        // gives 7300/3600 = 2 and the plural hour text.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (secondsSinceUpdate / 3600 > 1)
                                textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + (secondsSinceUpdate / 3600) + " " + getString(R.string.update_time_hours));
                            else
                                textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + (secondsSinceUpdate / 3600) + " " + getString(R.string.update_time_hour));
                        } else {
                            if (secondsSinceUpdate / 3600 > 1)
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + (secondsSinceUpdate / 3600) + " " + getString(R.string.update_time_hours));
                            else
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + (secondsSinceUpdate / 3600) + " " + getString(R.string.update_time_hour));
                        }
                    } else if (secondsSinceUpdate > 60)
                    {
                        // Minute branch for ages from 61 to 3600 seconds; for example 150 s gives
                        // 150/60 = 2 minutes, while 61–119 s give 1 and the singular.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (secondsSinceUpdate / 60 > 1)
                                textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + (secondsSinceUpdate / 60) + " " + getString(R.string.update_time_mins));
                            else
                                textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " " + (secondsSinceUpdate / 60) + " " + getString(R.string.update_time_min));
                        } else {
                            if (secondsSinceUpdate / 60 > 1)
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + (secondsSinceUpdate / 60) + " " + getString(R.string.update_time_mins));
                            else
                                textViewUpdateDes.setText(getString(R.string.update_time) + " " + (secondsSinceUpdate / 60) + " " + getString(R.string.update_time_min));
                        }
                    } else if (secondsSinceUpdate > 0) {
                        // Ages of 1 to 60 seconds are all shown as one minute.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                            textViewUpdateDes.setText(getString(R.string.update_time) + "\n" + getString(R.string.update_time2) + " 1 " + getString(R.string.update_time_min));
                        else
                            textViewUpdateDes.setText(getString(R.string.update_time) + " 1 " + getString(R.string.update_time_min));
                    }
            }
        }
    };

    // *****
    // clockHandler
    // *****
    Handler clockHandler = new Handler() {
        // Runs on the main thread and is fed by clockTimerTask once a second.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // collapseGroup(1) calls onGroupCollapsed, which clears isTimer;
                    // expandGroup(1) then rebuilds the alarm row, which sets isTimer again only if
                    // the second time zone is still shown. The per-second redraw of the countdown
                    // and second clock therefore keeps going only as long as that zone stays
                    // enabled.
                    if(isTimer) {
                        expandableListView.collapseGroup(1);
                        expandableListView.expandGroup(1);
                    }
            }
        }
    };

    // *****
    // DataTask : update every 60 second
    // *****
    private class DataTask extends TimerTask {
        /**
         * Runs on the Timer thread; it only posts message 1 so that checkHandler does the view
         * update on the main thread.
         */
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the clock Timer thread and posts message 1 to clockHandler every second.
     */
    class clockTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            clockHandler.sendMessage(msg);
        }
    }

    // *****
    // onClickListener : -> finish()
    // *****
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu icon closes this screen; onPause and onDestroy then cancel both timers.
            finish();
        }
    };

    // *****
    // ExpandableAdapter
    // *****
    class ExpandableAdapter extends BaseExpandableListAdapter {

        /**
         * Used only to get the layout inflater; resources and preferences come from the enclosing
         * activity.
         */
        private Context context;
        /**
         * Group maps in display order; the position in this list selects the layout in
         * getGroupView.
         */
        List<Map<String, String>> groups;
        /**
         * One child list per group, indexed by the same group position as the groups list.
         */
        List<List<Map<String, String>>> childs;

        public ExpandableAdapter(Context context, List<Map<String, String>> groups,
                                 List<List<Map<String, String>>> childs) {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }

        /**
         * No child row can be selected, so taps on rows do not produce selection events from the
         * list.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Inflates a new group layout on each call and does not use convertView; groups 0–2 each
         * have their own layout with an expand indicator, and any other position gets a plain
         * layout with text only.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            // *****
            // Get group string (NOTIFACATIONS,MY WATCH,SETTINGS)
            // *****
            String text = groups.get(groupPosition).get("group");

            // *****
            // LayoutInflater : parent -> group_layout
            // *****
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // *****
            // NOTIFICATIONS
            // *****
            LinearLayout linearLayout;
            // The three numbered groups differ only in the layout inflated; each sets the title
            // and shows the on icon when expanded and the off icon when collapsed.
            if (groupPosition == 0) {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_group1, null);
                TextView textView = (TextView) linearLayout
                        .findViewById(R.id.group_tv);
                textView.setText(text);

                ImageView group_indicator = (ImageView) linearLayout
                        .findViewById(R.id.group_indicator);
                if (isExpanded)
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                else
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
            }
            // *****
            // MY WATCH
            // *****
            else if (groupPosition == 1) {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_group2, null);
                TextView textView = (TextView) linearLayout
                        .findViewById(R.id.group_tv);
                textView.setText(text);

                ImageView group_indicator = (ImageView) linearLayout
                        .findViewById(R.id.group_indicator);
                if (isExpanded)
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                else
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
            }
            // *****
            // SETTINGS
            // *****
            else if (groupPosition == 2) {
                linearLayout = (LinearLayout) layoutInflater.inflate(
                        R.layout.watch_group3, null);
                TextView textView = (TextView) linearLayout
                        .findViewById(R.id.group_tv);
                textView.setText(text);

                ImageView group_indicator = (ImageView) linearLayout
                        .findViewById(R.id.group_indicator);
                if (isExpanded)
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                else
                    group_indicator.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
            } else {
                // Fallback for positions past the three known groups; this layout has no indicator
                // image to update.
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.watch_group, null);
                TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
                textView.setText(text);
            }
            return linearLayout;
        }

        /**
         * Ids are plain positions and hasStableIds returns false, so ids are not relied on across
         * changes of the data.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        /**
         * Returns the child's map; getChildView casts the result back to a Map to read its "child"
         * text.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childs.get(groupPosition).get(childPosition);
        }

        /**
         * Builds each child row from scratch on every call, choosing the layout by group and child
         * position and reading the current preference values each time, so a redraw reflects the
         * latest stored settings.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // *****
            // Get child string (Basic: Calls,Emails,Social,  Pro: Calls,Emails,Social,Vibration)
            // *****
            String text = (String) ((Map) getChild(groupPosition, childPosition))
                    .get("child");

            // *****
            // LayoutInflater : parent -> child_layout
            // *****
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // *****
            // Basic: Calls,Emails,Social ;  Pro: Calls,Emails,Social,Vibration
            // *****
            LinearLayout linearLayout;
            // Calls, mail and social rows share a pattern: set the label, then show button_on or
            // button_off from a boolean preference that defaults to false.
            if (groupPosition == 0 && childPosition == 0) {
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.watch_child_calls, null);

                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);

                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);

                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                boolean isCalls = settings.getBoolean("isCalls", false);

                if (isCalls) imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                else imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
            } else if (groupPosition == 0 && childPosition == 1) {
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.watch_child_mail, null);

                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);

                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);

                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                boolean isCalls = settings.getBoolean("isEmail", false);

                if (isCalls) imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                else imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
            } else if (groupPosition == 0 && childPosition == 2) {
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.watch_child_social, null);

                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);

                // For German the social label is set to 18 sp, overriding the layout's size for
                // this row only.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) tv.setTextSize(18);

                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);

                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                boolean isCalls = settings.getBoolean("isSocial", false);

                if (isCalls) imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                else imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
            } else if (groupPosition == 0 && childPosition == 3) {
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.watch_child_vibration, null);

                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);

                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);

                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                // Unlike the other toggles, vibration defaults to on when the preference was never
                // saved.
                boolean isVibration = settings.getBoolean("isVibration", true);

                if (isVibration) imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                else imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));

            } else if (groupPosition == 1 && childPosition == 0) {
                // Alarm row: shows the alarm time, the repeat and on/off icons, the countdown to
                // the next matching weekday, the chosen days and, for Impulse, a second time zone
                // clock.
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.watch_child_alarm, null);
                // Keeps a reference to the newest alarm row; each rebuild by clockHandler replaces
                // it.
                updateLayout = linearLayout;

                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);

                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

                // Alarm defaults, used when the preferences are missing: off, 09:00, no weekdays
                // and no repeat.
                boolean alarm = settings.getBoolean("alarm", false);
                int hour = settings.getInt("hour", 9);
                int min = settings.getInt("min", 0);

                boolean isMon = settings.getBoolean("isMon", false);
                boolean isTue = settings.getBoolean("isTue", false);
                boolean isWed = settings.getBoolean("isWed", false);
                boolean isThu = settings.getBoolean("isThu", false);
                boolean isFri = settings.getBoolean("isFri", false);
                boolean isSat = settings.getBoolean("isSat", false);
                boolean isSun = settings.getBoolean("isSun", false);
                boolean isRepeat = settings.getBoolean("isRepeat", false);

                // *****
                // Show alarm time
                // *****
                TextView textViewAlarmTime = (TextView) linearLayout.findViewById(R.id.textViewAlarmTime);
                // Zero-padded 24-hour format, for example hour 7 and minute 5 give "07:05".
                textViewAlarmTime.setText(String.format("%02d:%02d", hour, min));

                // *****
                // Show repeat icon
                // *****
                ImageView imageViewRepeat = (ImageView) linearLayout.findViewById(R.id.imageViewRepeat);
                // INVISIBLE rather than GONE keeps the repeat icon's space in the layout when
                // repeat is off.
                if (isRepeat) imageViewRepeat.setVisibility(View.VISIBLE);
                else imageViewRepeat.setVisibility(View.INVISIBLE);

                // *****
                // Show alarm on/off icon
                // *****
                ImageView imageViewStatus = (ImageView) linearLayout.findViewById(R.id.imageViewStatus);
                if (alarm) imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                else imageViewStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));

                // *****
                // Show alarm next time
                // *****
                TextView textViewCountDown = (TextView) linearLayout.findViewById(R.id.textViewCountDown);
                TextView textViewAlarmDays = (TextView) linearLayout.findViewById(R.id.textViewAlarmDays);

                // Moment the alarm was recorded, compared below with the next alarm time in
                // seconds; the default 0 makes that difference exceed one week.
                long alarmRecordTime = settings.getLong("alarmRecord", 0);

                Calendar calendarNow = Calendar.getInstance();
                boolean isFirstSunday = true;
                if (calendarNow.getFirstDayOfWeek() == Calendar.SUNDAY) isFirstSunday = true;

                // Index 0 is unused so that indexes 1–7 mean Monday to Sunday, matching the
                // converted weekday numbers computed below.
                boolean[] weekDayBoolean = new boolean[8];

                weekDayBoolean[0] = false;
                weekDayBoolean[1] = isMon;
                weekDayBoolean[2] = isTue;
                weekDayBoolean[3] = isWed;
                weekDayBoolean[4] = isThu;
                weekDayBoolean[5] = isFri;
                weekDayBoolean[6] = isSat;
                weekDayBoolean[7] = isSun;

                // *****
                // calendarNow : current
                // calendarAlarm : alarm time
                // *****
                Calendar calendarAlarm = Calendar.getInstance();
                calendarAlarm.set(Calendar.HOUR_OF_DAY, hour);
                calendarAlarm.set(Calendar.MINUTE, min);
                calendarAlarm.set(Calendar.SECOND, 0);
                calendarAlarm.set(Calendar.MILLISECOND, 0);
                // Starts from today's alarm time and moves it forward a day while it is still
                // before now, so the candidate is the first alarm time at or after the present;
                // for example at 10:00 with a 09:00 alarm it moves to tomorrow 09:00.
                while (calendarAlarm.before(calendarNow)) {
                    calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
                }

                // *****
                // Calculate alarm time and weekday
                // *****
                int weekDay;
                // Searches forward from the candidate day for the first weekday that is enabled,
                // then formats the seconds left; the repeat and one-shot paths differ only in the
                // one-week check used for one-shot alarms.
                if (isFirstSunday) {
                    // The loop stops once the counter reaches 8, so it checks at most seven
                    // consecutive days.
                    int countForAlarm = 1;
                    boolean check = true;
                    boolean notFound = false;
                    while (check) {
                        // Calendar.DAY_OF_WEEK gives Sunday=1 up to Saturday=7.
                        weekDay = calendarAlarm.get(Calendar.DAY_OF_WEEK);
                        // Subtracting one and mapping 0 to 7 turns that into Monday=1 up to
                        // Sunday=7, the order of weekDayBoolean.
                        weekDay--;
                        if (weekDay == 0)
                            weekDay = 7;
                        // A match stops the search with the calendar on that day; otherwise it
                        // steps one day. For example, now Wednesday 10:00, alarm 09:00 and only
                        // Monday set: the candidate Thursday moves through Friday, Saturday and
                        // Sunday to Monday 09:00 on the fifth check.
                        if (weekDayBoolean[weekDay])
                            check = false;
                        else calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
                        countForAlarm++;
                        // After the seventh check the search ends; notFound is set only if no
                        // checked day matched, which happens when no weekday is enabled.
                        if (countForAlarm == 8) {
                            if (check)
                                notFound = true;
                            check = false;
                        }
                    }
                    // A repeating alarm with no enabled day shows a zero countdown; otherwise it
                    // shows the seconds left until the day that was found.
                    if (isRepeat) {
                        if (notFound) {
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                textViewCountDown.setText("00 Min 00 Sek");
                            else
                                textViewCountDown.setText("00 m 00 s");
                        } else {
                            long timeNow = calendarNow.getTimeInMillis() / 1000;
                            // Seconds from now to the chosen alarm, using the same cut to whole
                            // seconds on both sides.
                            int countDown = (int) (calendarAlarm.getTimeInMillis() / 1000 - timeNow);
                            // More than an hour is shown as hours and minutes, for example 5400 s
                            // gives "01 h 30 m"; one hour or less is shown as minutes and seconds,
                            // so exactly 3600 s gives "60 m 00 s".
                            if (countDown > 3600) {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText(String.format("%02d Std %02d Min", countDown / 3600, countDown / 60 % 60));
                                else
                                    textViewCountDown.setText(String.format("%02d h %02d m", countDown / 3600, countDown / 60 % 60));
                            } else {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText(String.format("%02dmin%02dSek", countDown / 60, countDown % 60));
                                else
                                    textViewCountDown.setText(String.format("%02d m %02d s", countDown / 60, countDown % 60));
                            }
                        }
                    } else {
                        // A one-shot alarm adds a check against the time it was recorded before
                        // showing the countdown.
                        if (notFound) {
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                textViewCountDown.setText("00 Min 00 Sek");
                            else
                                textViewCountDown.setText("00 m 00 s");
                        } else {
                            long timeNow = calendarNow.getTimeInMillis() / 1000;
                            long timeAlarm = calendarAlarm.getTimeInMillis() / 1000;
                            int countDown = (int) (timeAlarm - timeNow);
                            // Seconds between the moment the alarm was recorded and the next alarm
                            // time found.
                            int countDownFromRecord = (int) (timeAlarm - alarmRecordTime);
                            // If the next matching time lies more than 604800 seconds (seven days)
                            // after the recorded moment, a zero countdown is shown instead of the
                            // time left.
                            if (countDownFromRecord > 604800) {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText("00 Min 00 Sek");
                                else
                                    textViewCountDown.setText("00 m 00 s");
                            } else if (countDown > 3600) {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText(String.format("%02d Std %02d Min", countDown / 3600, countDown / 60 % 60));
                                else
                                    textViewCountDown.setText(String.format("%02d h %02d m", countDown / 3600, countDown / 60 % 60));
                            } else {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText(String.format("%02d Min %02d Sek", countDown / 60, countDown % 60));
                                else
                                    textViewCountDown.setText(String.format("%02d m %02d s", countDown / 60, countDown % 60));
                            }
                        }
                    }
                } else {
                    int countForAlarm = 1;
                    boolean check = true;
                    boolean notFound = false;
                    while (check) {
                        weekDay = calendarAlarm.get(Calendar.DAY_OF_WEEK);
                        if (weekDayBoolean[weekDay])
                            check = false;
                        else calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
                        countForAlarm++;
                        if (countForAlarm == 8) {
                            if (check)
                                notFound = true;
                            check = false;
                        }
                    }
                    if (isRepeat) {
                        if (notFound) {
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                textViewCountDown.setText("00 Min 00 Sek");
                            else
                                textViewCountDown.setText("00 m 00 s");
                        } else {
                            long timeNow = calendarNow.getTimeInMillis() / 1000;
                            int countDown = (int) (calendarAlarm.getTimeInMillis() / 1000 - timeNow);
                            if (countDown > 3600) {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText(String.format("%02d Std %02d Min", countDown / 3600, countDown / 60 % 60));
                                else
                                    textViewCountDown.setText(String.format("%02d h %02d m", countDown / 3600, countDown / 60 % 60));
                            } else {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText(String.format("%02dmin%02dSek", countDown / 60, countDown % 60));
                                else
                                    textViewCountDown.setText(String.format("%02d m %02d s", countDown / 60, countDown % 60));
                            }
                        }
                    } else {
                        if (notFound) {
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                textViewCountDown.setText("00 Min 00 Sek");
                            else
                                textViewCountDown.setText("00 m 00 s");
                        } else {
                            long timeNow = calendarNow.getTimeInMillis() / 1000;
                            long timeAlarm = calendarAlarm.getTimeInMillis() / 1000;
                            int countDown = (int) (timeAlarm - timeNow);
                            int countDownFromRecord = (int) (timeAlarm - alarmRecordTime);
                            if (countDownFromRecord > 604800) {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText("00 Min 00 Sek");
                                else
                                    textViewCountDown.setText("00 m 00 s");
                            } else if (countDown > 3600) {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText(String.format("%02d Std %02d Min", countDown / 3600, countDown / 60 % 60));
                                else
                                    textViewCountDown.setText(String.format("%02d h %02d m", countDown / 3600, countDown / 60 % 60));
                            } else {
                                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                                    textViewCountDown.setText(String.format("%02d Min %02d Sek", countDown / 60, countDown % 60));
                                else
                                    textViewCountDown.setText(String.format("%02d m %02d s", countDown / 60, countDown % 60));
                            }
                        }
                    }
                }

                // *****
                // Show alarm weekdays
                // *****
                if (isSun || isMon || isTue || isWed || isThu || isFri || isSat) {
                    // Builds a comma-separated list in the order Sunday, Monday to Saturday, using
                    // the localized day names.
                    Resources tmpRes = getResources();
                    String tmpString = "";
                    // Counts the selected days so that all seven can be replaced by the single
                    // "every day" text.
                    int count = 0;
                    // Set once a day has been written, so every later day is preceded by a comma
                    // and the first is not.
                    boolean frontDay = false;
                    if (isSun) {
                        tmpString += tmpRes.getString(R.string.sunday);
                        count++;
                        frontDay = true;
                    }
                    if (isMon) {
                        if (frontDay) tmpString += ",";
                        tmpString += tmpRes.getString(R.string.monday);
                        count++;
                        frontDay = true;
                    }
                    if (isTue) {
                        if (frontDay) tmpString += ",";
                        frontDay = true;
                        tmpString += tmpRes.getString(R.string.tuesday);
                        count++;
                    }
                    if (isWed) {
                        if (frontDay) tmpString += ",";
                        frontDay = true;
                        tmpString += tmpRes.getString(R.string.wednesday);
                        count++;
                    }
                    if (isThu) {
                        if (frontDay) tmpString += ",";
                        frontDay = true;
                        tmpString += tmpRes.getString(R.string.thursday);
                        count++;
                    }
                    if (isFri) {
                        if (frontDay) tmpString += ",";
                        frontDay = true;
                        tmpString += tmpRes.getString(R.string.friday);
                        count++;
                    }
                    // Saturday is the last day in the list, so there is no need to set the flag
                    // after it.
                    if (isSat) {
                        if (frontDay) tmpString += ",";
                        tmpString += tmpRes.getString(R.string.saturday);
                        count++;
                    }
                    // With all seven days selected the list is replaced by the "every day" string.
                    if (count == 7) {
                        tmpString = "";
                        tmpString += tmpRes.getString(R.string.everyday);
                    }
                    textViewAlarmDays.setText(tmpString);
                } else {
                    // With no day selected the day text is cleared and the countdown is forced to
                    // zero, overwriting what the search wrote.
                    textViewAlarmDays.setText("");
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                        textViewCountDown.setText("00 Min 00 Sek");
                    else
                        textViewCountDown.setText("00 m 00 s");
                }

                // Placed after all countdown code so that a disabled alarm shows zero whatever was
                // computed above.
                if (!alarm) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
                        textViewCountDown.setText("00 Min 00 Sek");
                    else
                        textViewCountDown.setText("00 m 00 s");
                }

                // German text gets 14 sp for the countdown and the next-time label, overriding the
                // layout sizes.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                    textViewCountDown.setTextSize(14);
                    TextView textViewNextTime = (TextView) linearLayout.findViewById(R.id.textViewNextTime);
                    textViewNextTime.setTextSize(14);
                }

                // *****
                // Show second time ;  Only Impulse product and timezone checked
                // *****
                LinearLayout linearLayoutTimeZone = (LinearLayout) linearLayout.findViewById(R.id.linearLayoutTimeZone);
                // The second-clock views are stored in activity fields each time this row is
                // rebuilt.
                textViewSecondTimeZone = (TextView) linearLayout.findViewById(R.id.textViewSecondTimeZone);
                textViewSecondTimeZoneGMT = (TextView) linearLayout.findViewById(R.id.textViewSecondTimeZoneGMT);
                textViewSecondDate = (TextView) linearLayout.findViewById(R.id.textViewSecondDate);
                textViewSecondTime = (TextView) linearLayout.findViewById(R.id.textViewSecondTime);

                // Re-reads the product instead of using the activity field, so this row follows
                // the stored value at each rebuild.
                String product = settings.getString("Product", "Basic");
                boolean isTimeZoneArea = settings.getBoolean("isTimeZoneArea", false);
                Log.i("product", product + "");
                // The second clock needs all three: an Impulse watch, a stored zone ID and the
                // enabling flag; otherwise its block is hidden with GONE.
                if (product.equals("Impulse") && settings.contains("TimeZoneArea") && isTimeZoneArea) {
                    // Compares the device's default zone with the chosen second zone.
                    TimeZone localTimeZone = TimeZone.getDefault();
                    String localTimezoneArea = localTimeZone.getID();
                    timezoneArea = settings.getString("TimeZoneArea", "");

                    textViewSecondTimeZone.setText(timezoneArea);

                    TimeZone timeZoneLocal = TimeZone.getTimeZone(localTimezoneArea);
                    TimeZone timeZoneSecond = TimeZone.getTimeZone(timezoneArea);

                    // Daylight saving is checked for the current instant in each zone and added
                    // below as one extra hour.
                    boolean isDSTLocal = timeZoneLocal.inDaylightTime(new Date());
                    boolean isDSTSecond = timeZoneSecond.inDaylightTime(new Date());

                    // Splits the raw offset into whole hours and leftover minutes; for +05:30
                    // (19800000 ms) that is 5 hours and 330 - 300 = 30 minutes.
                    long hoursLocal = TimeUnit.MILLISECONDS.toHours(timeZoneLocal.getRawOffset());
                    long minutesLocal = TimeUnit.MILLISECONDS.toMinutes(timeZoneLocal.getRawOffset())
                            - TimeUnit.HOURS.toMinutes(hoursLocal);
                    // For negative offsets both parts are negative, for example -03:30 gives -3
                    // and -30; the absolute value keeps the minutes positive and the sign stays on
                    // the hours.
                    minutesLocal = Math.abs(minutesLocal);

                    long hoursSecond = TimeUnit.MILLISECONDS.toHours(timeZoneSecond.getRawOffset());
                    long minutesSecond = TimeUnit.MILLISECONDS.toMinutes(timeZoneSecond.getRawOffset())
                            - TimeUnit.HOURS.toMinutes(hoursSecond);
                    minutesSecond = Math.abs(minutesSecond);

                    // Adds one hour for a zone currently in daylight saving, so the shown offset
                    // and timeMin follow the current clock rather than the raw offset.
                    if (isDSTLocal)
                        hoursLocal = hoursLocal + 1;
                    if (isDSTSecond)
                        hoursSecond = hoursSecond + 1;

                    // Zero or positive hours get an explicit plus sign, for example "GMT +05:30";
                    // negative hours carry their own minus, for example -3 hours and 30 minutes
                    // give "GMT -3:30".
                    if (hoursSecond >= 0)
                        textViewSecondTimeZoneGMT.setText(String.format("GMT +%02d:%02d", hoursSecond, minutesSecond));
                    else
                        textViewSecondTimeZoneGMT.setText(String.format("GMT %02d:%02d", hoursSecond, minutesSecond));

                    // Formats the present instant in the second zone, so the date can differ from
                    // the local date near midnight.
                    Calendar cLocal = Calendar.getInstance();
                    Date dLocal = cLocal.getTime();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    df.setTimeZone(TimeZone.getTimeZone(timezoneArea));
                    textViewSecondDate.setText(df.format(dLocal));

                    // Rebuilds each offset in minutes, subtracting the minutes when the hours are
                    // negative; for example -3 hours and 30 minutes give -210.
                    int tempLocal;
                    if (hoursLocal < 0) tempLocal = (int) hoursLocal * 60 - (int) minutesLocal;
                    else tempLocal = (int) hoursLocal * 60 + (int) minutesLocal;
                    int tempSecond;
                    if (hoursSecond < 0) tempSecond = (int) hoursSecond * 60 - (int) minutesSecond;
                    else tempSecond = (int) hoursSecond * 60 + (int) minutesSecond;
                    // Setting the flag lets clockHandler redraw this row every second so the
                    // second clock keeps ticking.
                    isTimer = true;
                    // Second zone offset minus local offset in minutes, for example 270 for local
                    // +01:00 and second +05:30.
                    timeMin = tempSecond - tempLocal;
                    Log.i("timeMin", timeMin + "");

                    // This formatter uses the second zone, so the time text shows wall-clock time
                    // in that zone.
                    Date dLocal2 = Calendar.getInstance().getTime();
                    SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");
                    df2.setTimeZone(TimeZone.getTimeZone(timezoneArea));
                    Log.i("clockHandler", df2.format(dLocal2));

                    // Formatted from the same instant as the date above.
                    textViewSecondTime.setText(df2.format(dLocal));
                } else linearLayoutTimeZone.setVisibility(View.GONE);
            }
            // *****
            // Child of Settings group
            // *****
            else if (groupPosition == 2 && childPosition == 0) {
                // Settings row: sleep, Impulse command mode, water and moving reminders, units,
                // stride, step goal and run goal, all read again from preferences and one user
                // record each time it is built.
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.watch_child_settings, null);

                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

                // *****
                // Show sleep correct status and time
                // *****
                int sleepTimeCount = settings.getInt("SleepTimeCount", 1);
                // Sleep window defaults to 21:00–09:00; a count of 0 shows the switch as off and
                // any other value as on.
                int startSleepHour = settings.getInt("StartSleepHour", 21);
                int endSleepHour = settings.getInt("EndSleepHour", 9);

                TextView textViewSleepTime = (TextView) linearLayout.findViewById(R.id.textViewSleepTime);
                // %2d pads with a space rather than a zero, for example start 9 and end 21 give "
                // 9:00 - 21:00".
                textViewSleepTime.setText(String.format("%2d:00 - %2d:00", startSleepHour, endSleepHour));

                ImageView imageViewSleepHabitStatus = (ImageView) linearLayout.findViewById(R.id.imageViewSleepHabitStatus);
                if (sleepTimeCount == 0) imageViewSleepHabitStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
                else imageViewSleepHabitStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));

                // *****
                // Show the Impulse command mode part
                // *****
                RelativeLayout relativeLayoutImpulse = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutImpulse);
                // Rows for the picture, music and find-device command modes; only the one matching
                // the stored mode is made visible below.
                RelativeLayout  relativeLayoutPicture = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutPicture);
                RelativeLayout relativeLayoutMusic = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutMusic);
                RelativeLayout  relativeLayoutFind = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutFind);

                String product = settings.getString("Product", "Basic");
                Log.i("product", product + "");
                if (product.equals("Impulse")) {
                    // Default 0 is compared against the service's mode constants, and a value that
                    // matches none of them shows no command row.
                    int commandMode = settings.getInt("commandMode", 0);

                    // Each command mode shows its own row together with the Impulse container.
                    // Other values change no visibility.
                    if (commandMode == BLEService.PICTURE) {
                        relativeLayoutImpulse.setVisibility(View.VISIBLE);
                        relativeLayoutPicture.setVisibility(View.VISIBLE);
                    }
                    else if (commandMode == BLEService.FINDDEVICE) {
                        relativeLayoutImpulse.setVisibility(View.VISIBLE);
                        relativeLayoutFind.setVisibility(View.VISIBLE);
                    }
                    else if (commandMode == BLEService.MUSIC) {
                        relativeLayoutImpulse.setVisibility(View.VISIBLE);
                        relativeLayoutMusic.setVisibility(View.VISIBLE);
                    }
                }

                // *****
                // Show water reminder status -> Only Impulse product
                // *****
                if (product.equals("Impulse")) {

                    // Water reminder
                    RelativeLayout relativeLayoutWater = (RelativeLayout) linearLayout.findViewById(R.id.relativeLayoutWater);
                    // The water reminder block is shown only for Impulse products; for the others
                    // the layout's own visibility is kept.
                    relativeLayoutWater.setVisibility(View.VISIBLE);

                    int waterCount = settings.getInt("WaterCount", 0);
                    int startWaterHour = settings.getInt("StartWaterHour", 9);
                    int endWaterHour = settings.getInt("EndWaterHour", 17);
                    Log.i("waterCount", waterCount + "");

                    TextView textViewWaterTime = (TextView) linearLayout.findViewById(R.id.textViewWaterTime);
                    textViewWaterTime.setText(String.format("%2d:00 - %2d:00", startWaterHour, endWaterHour));

                    ImageView imageViewWaterStatus = (ImageView) linearLayout.findViewById(R.id.imageViewWaterStatus);
                    // A water count of 0 means the reminder is off; any other value shows it as
                    // on.
                    if (waterCount == 0) imageViewWaterStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_off));
                    else imageViewWaterStatus.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                }

                 // *****
                // Show moving reminder status
                // *****
                int timeCount = settings.getInt("TimeCount", 0);
                // Two moving-reminder windows, each defaulting to 09:00–21:00.
                int startHour0 = settings.getInt("StartHour0", 9);
                int endHour0 = settings.getInt("EndHour0", 21);
                int startHour1 = settings.getInt("StartHour1", 9);
                int endHour1 = settings.getInt("EndHour1", 21);
                int moving1 = settings.getInt("Moving1", 0);
                int moving2 = settings.getInt("Moving2", 0);

                TextView textViewMoving1 = (TextView) linearLayout.findViewById(R.id.textViewMoving1);
                textViewMoving1.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));

                TextView textViewMoving2 = (TextView) linearLayout.findViewById(R.id.textViewMoving2);
                textViewMoving2.setText(String.format("%2d:00 - %2d:00", startHour1, endHour1));

                ImageView imageViewMovingReminderStatus1 = (ImageView) linearLayout.findViewById(R.id.imageViewMovingReminderStatus1);
                ImageView imageViewMovingReminderStatus2 = (ImageView) linearLayout.findViewById(R.id.imageViewMovingReminderStatus2);
                // Only a stored value of 1 switches an icon to on; other values keep the layout's
                // default image.
                if (moving1 == 1) imageViewMovingReminderStatus1.setImageDrawable(getResources().getDrawable(R.drawable.button_on));
                if (moving2 == 1) imageViewMovingReminderStatus2.setImageDrawable(getResources().getDrawable(R.drawable.button_on));

                // *****
                // Show weight and height units
                // *****
                long userId = settings.getLong("USERID", 0);

                // Opens the database just for this read and closes it before the values are used.
                MyDBHelper dbhelper = new MyDBHelper(MyWatchActivity.this);
                SQLiteDatabase db = dbhelper.getReadableDatabase();
                // Looks up the user whose _id equals the stored USERID (default 0); all columns
                // are read as strings and parsed into numbers below.
                Cursor cursor = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id =?", new String[]{"" + userId});
                // The code reads the first row without checking the result; it requires that the
                // user record exists.
                cursor.moveToFirst();
                String userName = cursor.getString(0);
                // Integer.valueOf throws NumberFormatException when a column is not a decimal
                // integer.
                int gender = Integer.valueOf(cursor.getString(1));
                String userBirth = cursor.getString(2);
                int unit = Integer.valueOf(cursor.getString(3));
                int height = Integer.valueOf(cursor.getString(4));
                int weight = Integer.valueOf(cursor.getString(5));
                int stride = Integer.valueOf(cursor.getString(6));
                // A stored stride of 0 is treated as 100, which is shown in centimetres when the
                // unit is metric.
                if (stride == 0) stride = 100;
                // A flag value of 1 means the default stride; the localized default text is then
                // shown instead of a number.
                int check_stride = Integer.valueOf(cursor.getString(7));
                db.close();
                dbhelper.close();
                cursor.close();

                TextView textViewWeightUnit = (TextView) linearLayout.findViewById(R.id.textViewWeightUnit);
                TextView textViewHeightUnit = (TextView) linearLayout.findViewById(R.id.textViewHeightUnit);
                // Unit 0 means metric (kg, cm); any other value shows pounds and feet.
                if (unit == 0) {
                    textViewWeightUnit.setText(getString(R.string.kg));
                    textViewHeightUnit.setText(getString(R.string.cm));
                } else {
                    textViewWeightUnit.setText(getString(R.string.lbs));
                    textViewHeightUnit.setText(getString(R.string.feet));
                }

                TextView textViewStepLengthContent = (TextView) linearLayout.findViewById(R.id.textViewStepLengthContent);
                if (unit == 0) {
                    if (check_stride == 1) textViewStepLengthContent.setText(getString(R.string.register_stride_default));
                    else textViewStepLengthContent.setText(stride + getString(R.string.cm));
                } else {
                    // In imperial units the stride is taken from the separate "strideF" preference
                    // in whole inches (default 39), not from the database column.
                    int strideF = settings.getInt("strideF",39);
                    // 67 labels cover 16 to 82 inches, so strideF must lie in that range or the
                    // lookup below goes out of bounds.
                    String[] displayInchesS = new String[67];
                    // Each entry is feet, an apostrophe, then the remaining inches; for example 39
                    // is at index 23 and reads "3'3".
                    for (int i = 16; i <= 82; i++) displayInchesS[i - 16] = i / 12 + "'" + i % 12;

                    if (check_stride == 1) textViewStepLengthContent.setText(getString(R.string.register_stride_default));
                    else textViewStepLengthContent.setText(displayInchesS[strideF - 16] + getString(R.string.feet));
                }

                // *****
                // Show step goal
                // *****
                TextView textViewStepGoalContent = (TextView) linearLayout.findViewById(R.id.textViewStepGoalContent);
                // The stored value is an index: the goal is (index + 1) thousand steps, so the
                // default 7 shows 8000.
                int stepGoal = settings.getInt("STEPGOAL", 7);
                textViewStepGoalContent.setText((stepGoal + 1) * 1000 + "");

                // *****
                // Show run goal
                // *****
                TextView textViewRunGoal = (TextView) linearLayout.findViewById(R.id.textViewRunGoal);
                TextView textViewRunGoalContent = (TextView) linearLayout.findViewById(R.id.textViewRunGoalContent);

                // A flag of 0 shows the run goal as a duration from RUNMGOAL; any other value
                // shows it as a distance from RUNDGOAL.
                int runM_or_runD = settings.getInt("runM_or_runD",0);
                int runMGoal = settings.getInt("RUNMGOAL",5);
                int runDGoal = settings.getInt("RUNDGOAL",9);
                if (runM_or_runD == 0) {
                    textViewRunGoal.setText(getString(R.string.run_time_goal));
                    // Table of 78 duration labels in 5-minute steps from 5 minutes to 6 hours 30
                    // minutes, indexed by the stored goal.
                    String[] minuteValues4Plus = new String[12 * 6 + 6];
                    // k is the running index into the table, while j counts hours and i counts
                    // 5-minute steps within each hour.
                    int k = 0;
                    for (int j = 0; j < 7; j++) {
                        for (int i = 0; i < 12; i++) {
                            // The first 11 entries are 5 to 55 minutes; entry 11 is 1 hour 0
                            // minutes. The default goal 5 shows "30" followed by the lowercased
                            // minute string.
                            if (k < 11) minuteValues4Plus[k] = (i + 1) * 5 + getString(R.string.min).toLowerCase();
                            else if (k == 11) minuteValues4Plus[k] = j + 1 + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                            else {
                                // After the first hour, each twelfth entry is a whole hour (j + 1)
                                // and the others are j hours plus (i + 1) * 5 minutes; for example
                                // k = 12 is 1 hour 5 and k = 23 is 2 hours 0.
                                if (k % 12 == 11) minuteValues4Plus[k] = j + 1 + getString(R.string.hour).toLowerCase() + "0" + getString(R.string.min).toLowerCase();
                                else minuteValues4Plus[k] = j + getString(R.string.hour).toLowerCase() + (i + 1) * 5 + getString(R.string.min).toLowerCase();
                            }
                            k++;
                            // Stops after the 78th entry because the loops could produce 84, which
                            // would overflow the array.
                            if (k > 77) break;
                        }
                        if (k > 77) break;
                    }
                    // RUNMGOAL must be between 0 and 77 for this lookup.
                    textViewRunGoalContent.setText(minuteValues4Plus[runMGoal]);
                } else {
                    textViewRunGoal.setText(getString(R.string.run_distance_goal));
                    // The distance labels are the same in both unit systems; only the suffix
                    // changes between "km" and "mile".
                    if (unit == 0) {
                        // 90 labels in half steps, built from a double so they read "0.5", "1.0"
                        // up to "45.0"; the default index 9 shows "5.0".
                        String[] minuteValues3 = new String[90];
                        for (int i = 0; i < 90; i++) {
                            minuteValues3[i] = (i + 1) * 0.5 + "";
                        }
                        textViewRunGoalContent.setText(minuteValues3[runDGoal] + "km");
                    } else {
                        String[] minuteValues3Mile = new String[90];
                        for (int i = 0; i < 90; i++) {
                            minuteValues3Mile[i] = (i + 1) * 0.5 + "";
                        }
                        textViewRunGoalContent.setText(minuteValues3Mile[runDGoal] + "mile");
                    }
                }
            } else {
                // Fallback for any position pair not handled above: a plain row with its label and
                // a menu icon.
                linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.watch_child, null);
                TextView tv = (TextView) linearLayout.findViewById(R.id.child_tv);
                tv.setText(text);

                ImageView imageView = (ImageView) linearLayout.findViewById(R.id.child_iv);
                imageView.setImageResource(R.drawable.menu_icon_black);
            }
            // Every branch assigns the layout before this return, so a view is returned for any
            // position.
            return linearLayout;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are positions within their group, so two groups share the same id values.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts come from the lists built in onCreate: three or four notification rows
            // depending on product, one alarm row and one settings row.
            return childs.get(groupPosition).size();
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            // Collapsing the alarm group stops the per-second redraw; clockHandler's own collapse
            // also passes through here, and the rebuilt row sets the flag again only if the second
            // zone is still shown.
            if (groupPosition == 1) isTimer = false;
        }
    }
}
