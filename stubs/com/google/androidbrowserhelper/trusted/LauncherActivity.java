/*
 * Stand-in for android-browser-helper's LauncherActivity, which no registry reachable here serves.
 * The browser is a host and is not rebuilt: a VIEW intent for the URL stands in for the trusted
 * web activity it would open.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    /** The manifest's meta-data on the launcher activity that names the default URL. */
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    /** Opens {@link #getLaunchingUrl()} in the browser and leaves the launcher. */
    protected void launchTwa() {
        startActivity(new Intent(Intent.ACTION_VIEW, getLaunchingUrl()));
        // Finishes right after starting the browser, while the library's LauncherActivity stays
        // alive and finishes when it is restarted after the browser launch.
        finish();
    }

    /** The URL the launcher was started with, else the manifest's default URL. */
    protected Uri getLaunchingUrl() {
        Uri data = getIntent() == null ? null : getIntent().getData();
        if (data != null) return data;
        try {
            Bundle meta = getPackageManager().getActivityInfo(
                    new ComponentName(this, getClass()), PackageManager.GET_META_DATA).metaData;
            String url = meta == null ? null : meta.getString(DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
