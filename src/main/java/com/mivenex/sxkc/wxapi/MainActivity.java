/*
 * Binds the shared main activity to this package, reporting its own class as the main class and
 * R.drawable.icon as the app icon.
 */
package com.mivenex.sxkc.wxapi;

import android.os.Bundle;

import com.mivenex.sxkc.R;

public class MainActivity extends com.mivenex.Activity.MainActivity {
    final int JOB_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Class getMainClass() {
        return MainActivity.class;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon;
    }
}
