/*
 * Support screen that greets the user by the name on the spectre_user row with the highest id. It
 * offers two actions: composing a feedback email to an address taken from string resources, and
 * opening a fixed website. The back icon finishes the screen.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

public class ServiceActivity extends AppCompatActivity {
    ImageView imageViewFeedback, imageViewBack, imageViewWebsite;
    TextView textViewHi;
    long userId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);

        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(backClickListener);

        textViewHi = (TextView) findViewById(R.id.textViewHi);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Ordering by _id descending puts the highest id first, so when there are several users
        // the newest row is greeted.
        Cursor cursor = db.rawQuery("select userName from spectre_user order by _id DESC", null);
        // Before pairing the table has no row, and the greeting has no name.
        String userName = cursor.moveToFirst() ? cursor.getString(0) : "";
        db.close();
        dbhelper.close();
        cursor.close();
        // Commas in the stored name become spaces; for example, "Ann,Lee" shows as "Ann Lee".
        textViewHi.setText(getString(R.string.connect_hi) + " " + userName.replace(",", " "));

        imageViewFeedback = (ImageView) findViewById(R.id.imageViewFeedback);
        imageViewWebsite = (ImageView) findViewById(R.id.imageViewWebsite);
        imageViewFeedback.setOnClickListener(feedbackClickListener);
        imageViewWebsite.setOnClickListener(websiteListener);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The type is set twice and the second setType replaces the first, so the chooser
            // lists apps that handle "message/rfc822". Subject and body start empty for the user
            // to fill in.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String[] emails = new String[1];
            emails[0] = getString(R.string.contact_email_europe);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            emailIntent.setType("message/rfc822");
            try {
                // A chooser is shown each time. If no activity can take the intent, the exception
                // turns into a short toast instead of a crash.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(ServiceActivity.this, getString(R.string.cant_send_email), Toast.LENGTH_SHORT).show();
            }

        }
    };

    View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the fixed web address with ACTION_VIEW, and the system picks the app that
            // shows it.
            Uri uri = Uri.parse("http://www.watchmaker.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ServiceActivity.this.startActivity(intent);
        }
    };


}
