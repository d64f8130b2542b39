/*
 * Hosts the settings screen: start launches it from any Context, onCreate inflates its layout and
 * sets up a titled, elevated toolbar with an up arrow, and pressing that arrow finishes the
 * activity.
 */
package com.lorlatia.materialcue.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.ui.common.UiHelper;

public class SettingsActivity extends AppCompatActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        UiHelper.setupToolbar(this, R.string.action_settings, R.dimen.actionBarElevation).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        // The up arrow closes this screen and returns to whatever is below it, while every other
        // menu item falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }
}
