package com.solleza.twa;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

/**
 * Launcher that asks for notification permission once on its own behalf and
 * then opens the page, adding the app's notification and link state to the
 * default launch URL.
 */
public class StaffLauncher extends LauncherActivity {

    private static final String PREF = "sanad_twa";

    /** One auto prompt per install. */
    private static final String ASKED = "notif_asked";

    private static final int REQ = 7301;

    private boolean waiting;

    /** Both checks in one place, so they cannot disagree. */
    private boolean needAsk() {
        // Below API 33 there is no runtime permission to request, so the page launches at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return false;
        // Once the flag is stored the automatic prompt never returns, even if the dialog was
        // dismissed or the process was killed.
        return !getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(ASKED, false);
    }

    @Override
    protected boolean shouldLaunchImmediately() {
        // Launch at once only when there is nothing to ask. Otherwise wait for
        // the permission result.
        return !needAsk();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Create the notification channel before anything is shown. Wrapped so
        // the page still opens if this fails.
        try { NotifChannel.ensure(this, NotifChannel.name(this)); }
        catch (RuntimeException ignored) { /* degrade, never crash */ }

        super.onCreate(savedInstanceState);

        // After recreation the flag is already stored, so needAsk() is false and the library has
        // launched.
        if (savedInstanceState != null || !needAsk()) return;

        waiting = true;
        // Stored before the request so the prompt is spent even if no result ever arrives.
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean(ASKED, true).apply();
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // "waiting" limits the launch to a request this instance made, and to a single launch.
        if (requestCode != REQ || !waiting) return;
        waiting = false;
        // However this went, open the page.
        launchTwa();
    }

    @SuppressWarnings("deprecation")
    private long versionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Reported as nver_app=0 when package info is unavailable.
            return 0L;
        }
    }

    @Override
    protected Uri getLaunchingUrl() {
        // Only the default launch URL gets the extra query parameters; any other
        // URL is passed through unchanged.
        Uri suggested = super.getLaunchingUrl();
        try {
            Uri launchUrl = Uri.parse(getString(R.string.launchUrl));
            // Exact string match: a URL with extra query parameters or another path passes through
            // unchanged.
            if (suggested != null && suggested.toString().equals(launchUrl.toString())) {
                // nlnk carries linkState(): -1 unknown, 0 none, 1 selected, 2 verified, 3 not
                // allowed.
                return NotifHealth.addParams(this, launchUrl.buildUpon()
                        .appendQueryParameter("apkfix", "1")
                        .appendQueryParameter("nch", String.valueOf(NotifChannel.importance(this)))
                        .appendQueryParameter("nok", NotifChannel.appEnabled(this) ? "1" : "0")
                        .appendQueryParameter("pkg", getPackageName())
                        .appendQueryParameter("nlnk", String.valueOf(NotifPerm.linkState(this)))
                        .appendQueryParameter("nver_app", String.valueOf(versionCode())))
                        .build();
            }
        } catch (RuntimeException ignored) {
            // Fall back to whatever the library chose — never prevent the launch itself.
        }
        return suggested;
    }
}
