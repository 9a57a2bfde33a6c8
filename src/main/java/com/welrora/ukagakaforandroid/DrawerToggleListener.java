/*
 * Ties the navigation drawer to the toolbar. When the drawer closes, it hides the soft keyboard
 * and gives focus back to the surface layout.
 */
package com.welrora.ukagakaforandroid;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

class DrawerToggleListener extends ActionBarDrawerToggle {
    final UkagakaForAndroid activity;

    DrawerToggleListener(UkagakaForAndroid ukagakaForAndroid, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int i, int i2) {
        super(activity, drawerLayout, toolbar, i, i2);
        this.activity = ukagakaForAndroid;
    }

    @Override
    public void onDrawerClosed(View view) {
        // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. The window token is taken from
        // surfaceLayout.
        this.activity.inputMethodManager.hideSoftInputFromWindow(this.activity.surfaceLayout.getWindowToken(), 2);
        this.activity.surfaceLayout.requestFocus();
    }
}
