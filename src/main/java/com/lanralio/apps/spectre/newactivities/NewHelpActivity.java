/*
 * Help screen that opens another activity for each tapped row, closes itself from the menu icon,
 * and sends the task to the background after two back presses within three seconds. The stored
 * product name is read once in onCreate and kept in a field. The firmware row combines that
 * product name with the stored watch version, which is read at tap time. From the two it picks
 * FirmwareDoneActivity or one of three update activities. The version checks compare lowercased
 * strings lexicographically, so version order follows character order, not numeric value.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.update.DfuActivity;
import com.lanralio.apps.spectre.update.DfuActivityIMP;
import com.lanralio.apps.spectre.update.DfuActivityREV;

public class NewHelpActivity extends AppCompatActivity {
    ImageView imageViewMenu;
    RelativeLayout relativeLayoutInstruction, relativeLayoutService, relativeLayoutFirmware,
            relativeLayoutChange, relativeLayoutReset, relativeLayoutTerms, relativeLayoutPrivacy;
    /**
     * Its empty initial value matches no branch in fwClickListener, but onCreate replaces it
     * before any tap is delivered.
     */
    String product = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_help);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        relativeLayoutService = (RelativeLayout) findViewById(R.id.relativeLayoutService);
        relativeLayoutInstruction = (RelativeLayout) findViewById(R.id.relativeLayoutInstruction);
        relativeLayoutFirmware = (RelativeLayout) findViewById(R.id.relativeLayoutFirmware);
        relativeLayoutChange = (RelativeLayout) findViewById(R.id.relativeLayoutChange);
        relativeLayoutReset = (RelativeLayout) findViewById(R.id.relativeLayoutReset);
        relativeLayoutTerms = (RelativeLayout) findViewById(R.id.relativeLayoutTerms);
        relativeLayoutPrivacy = (RelativeLayout) findViewById(R.id.relativeLayoutPrivacy);

        relativeLayoutService.setOnClickListener(serviceClickListener);
        relativeLayoutInstruction.setOnClickListener(imClickListener);
        relativeLayoutFirmware.setOnClickListener(fwClickListener);
        relativeLayoutChange.setOnClickListener(changeClickListener);
        relativeLayoutReset.setOnClickListener(resetClickListener);
        relativeLayoutTerms.setOnClickListener(termsClickListener);

        // A missing "Product" key reads as "Basic", so a fresh install takes the Basic firmware
        // branch.
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        product = settings.getString("Product", "Basic");

    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener serviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, ServiceActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener imClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, InstructionActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, ChangeWatchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp1", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(NewHelpActivity.this, ResetActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromReset", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    View.OnClickListener fwClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The version is read on every tap rather than once, so a value stored after this
            // screen opened is still used. A missing key reads as the Basic reference version,
            // which leads a Basic watch to FirmwareDoneActivity.
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            String watchVersion = settings.getString("watchversion", "AcmeWatch-V03C");
            if (product.equals("Basic")) {
                // Basic only checks equality. Any other version, older or newer, opens
                // DfuActivity, and case differences still count as a match.
                if (watchVersion.toLowerCase().equals("AcmeWatch-V03C".toLowerCase())) {
                    Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(NewHelpActivity.this, DfuActivity.class);
                    startActivity(intent);
                }
            } else if (product.equals("Revolution")) {
                // An exact case-insensitive match means the firmware is current. Otherwise
                // checkOBOE decides: an older version opens DfuActivityREV and a newer one shows
                // FirmwareDoneActivity.
                if (watchVersion.toLowerCase().equals("OBOE-V01B".toLowerCase())) {
                    Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                    startActivity(intent);
                } else {
                    if (checkOBOE(watchVersion)) {
                        Intent intent = new Intent(NewHelpActivity.this, DfuActivityREV.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                        startActivity(intent);
                    }
                }
            } else if (product.equals("Impulse")) {
                // Impulse follows the same pattern, using checkTrio and DfuActivityIMP.
                if (watchVersion.toLowerCase().equals("TRIO-V08B".toLowerCase())) {
                    Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                    startActivity(intent);
                } else {
                    if (checkTrio(watchVersion)) {
                        Intent intent = new Intent(NewHelpActivity.this, DfuActivityIMP.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                        startActivity(intent);
                    }
                }
            } else {
                // Any other product name has no update path and always lands on
                // FirmwareDoneActivity.
                Intent intent = new Intent(NewHelpActivity.this, FirmwareDoneActivity.class);
                startActivity(intent);
            }
        }
    };
    /**
     * Returns true only when the lowercased version sorts strictly before the lowercased
     * Revolution reference; equal or later gives false. Against the reference, a version that
     * differs only in a last letter of 'a' instead of 'b' gives true. A version with '02' where
     * the reference has '01' gives false. The reference without its final letter gives true,
     * because a proper prefix sorts first.
     */
    private boolean checkOBOE(String watchVersion) {
        boolean result = false;
        int version = watchVersion.toLowerCase().compareTo("OBOE-V01B".toLowerCase());
        if (version == 0)
            result = false;
        else if (version > 0)
            result = false;
        else if (version < 0)
            result = true;
        return result;
    }

    /**
     * Same rule against "trio-v08b". For example, "trio-v07z" gives true and "trio-v08c" gives
     * false, and so does "trio-v10a", because '1' sorts after '0'. Strings with a different prefix
     * are decided by their first differing letter.
     */
    private boolean checkTrio(String watchVersion) {
        boolean result = false;
        int version = watchVersion.toLowerCase().compareTo("TRIO-V08B".toLowerCase());
        if (version == 0)
            result = false;
        else if (version > 0)
            result = false;
        else if (version < 0)
            result = true;
        return result;
    }

    View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewHelpActivity.this, TermOfUseActivity.class);
            startActivity(intent);
        }
    };

    /**
     * The first back press sets this flag, and a delayed runnable clears it 3000 ms later. While
     * it is true, the next back press moves the task to the background.
     */
    private boolean exit = false;

    /**
     * The first press only shows the hint toast and sets the flag. A second press within 3 seconds
     * calls moveTaskToBack(true), which keeps this activity alive instead of finishing it. The
     * superclass method is never called, so back never closes this screen; the menu icon finishes
     * it.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {

            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            // The Handler is built on the main thread, so the reset runs on the same thread as
            // onBackPressed.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);

        }
    }

}
