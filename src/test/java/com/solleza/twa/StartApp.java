/*
 * Running this test prints where a fresh start of the app leads. It takes the first intent the
 * launcher starts, and when that is the permission prompt it grants the permission and feeds back
 * the answer, then reads the next started intent, which should be the page.
 */
package com.solleza.twa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command, not one of the tests: starts StaffLauncher under Robolectric as the
 * Android launcher does, allows notifications at its prompt as a user would, and prints the URL
 * that it opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StaffLauncher launcher = StaffLauncherTest.start(StaffLauncherTest.fromLauncher());
        ShadowActivity shadow = shadowOf(launcher);
        Intent next = shadow.getNextStartedActivity();
        // If the launcher opened the page without prompting, next already holds the page intent
        // and the grant is skipped.
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            System.out.println("Asked: " + Manifest.permission.POST_NOTIFICATIONS + " -> allowed");
            shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // The grant comes before the result is delivered, so the launcher sees the permission
            // as held when it builds the URL.
            launcher.onRequestPermissionsResult(7301,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            next = shadow.getNextStartedActivity();
        }
        // Prints "nothing" when no intent was started after the answer.
        System.out.println("Opened: " + (next == null ? "nothing" : next.getData()));
    }
}
