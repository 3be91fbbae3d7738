/*
 * Subclasses pass a layout id to the constructor, and onCreate inflates it and wires imageViewMenu
 * to finish the screen. Every layout given must therefore contain an ImageView with that id, and a
 * subclass's onCreate must call super before looking up its own views.
 */
package com.lanralio.apps.spectre.newactivities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.lanralio.apps.spectre.R;

/**
 * A screen with its own layout and a back control, imageViewMenu, that finishes it.
 */
public abstract class ScreenActivity extends AppCompatActivity {
    private final int layoutId;

    protected ScreenActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        ((ImageView) findViewById(R.id.imageViewMenu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
