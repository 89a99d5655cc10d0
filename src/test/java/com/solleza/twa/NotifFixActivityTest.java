package com.solleza.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 6: the fix-notifications screen and the health rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NotifFixActivityTest {

    /**
     * The fields are built anew for each test instance, and Robolectric gives every test a fresh
     * application, so no permission, channel or package carries over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /** Opens the app's own link as a browser does. */
    private ActivityController<NotifFixActivity> open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable VIEW intent checks that the manifest sends the sanad link to
        // this activity; setup() then runs create, start and resume, so the dialog is already up
        // when this returns.
        assertEquals(NotifFixActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(NotifFixActivity.class, intent).setup();
    }

    private static String message() {
        // Always reads the most recent dialog, so each check refers to the screen that was opened
        // or recreated last.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the click posted to the main thread, so started activities and
        // finishing can be seen by the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void dnd(int filter) {
        // Policy access is granted first because Android allows setting the interruption filter
        // only with it.
        notifications.setNotificationPolicyAccessGranted(true);
        app.getSystemService(NotificationManager.class).setInterruptionFilter(filter);
    }

    private void install(String pkg, long version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The long version code is the value the old-app rule compares; see the staff 12 versus 13
        // case below.
        info.setLongVersionCode(version);
        packages.installPackage(info);
    }

    private void handles(String pkg, String host) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        // With a null host the https filter matches any host, as a browser's does; with a host it
        // claims only that host's links.
        if (host != null) filter.addDataAuthority(host, null);
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void asksThePermissionThenReturnsToTheApp() {
        NotifFixActivity activity = open("sanad://notif-fix").get();
        // With nothing granted the first line is LINE_ALLOW, and OK launches the system permission
        // prompt.
        assertEquals(NotifFixActivity.LINE_ALLOW, message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivity().getAction());

        allow();
        // The grant result is delivered by hand with the request code the screen is expected to
        // use; once granted, the screen must start StaffLauncher and finish.
        activity.onRequestPermissionsResult(7303, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(StaffLauncher.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // All is well now, and OK returns to the app.
        NotifFixActivity ok = open("sanad://notif-fix").get();
        // This is a second screen opened with the permission granted and nothing else wrong; it
        // shows LINE_OK, and OK also returns to the app.
        assertEquals(NotifFixActivity.LINE_OK, message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(StaffLauncher.class.getName(),
                shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstNamesTheProblemsInOrder() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A channel at DEFAULT importance under the derived id "general_channel_id_high_pri"
        // counts as the CHANNEL problem, and deleting it clears that problem.
        nm.createNotificationChannel(new NotificationChannel("general_channel_id_high_pri",
                "General", NotificationManager.IMPORTANCE_DEFAULT));
        dnd(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        // All five problems are set at once; each later step clears one, so first() must name them
        // in rank order down to NONE.
        install("org.example.oldstaff", 1);

        assertEquals(NotifHealth.PERM, NotifHealth.first(app));
        allow();
        assertEquals(NotifHealth.CHANNEL, NotifHealth.first(app));
        nm.deleteNotificationChannel("general_channel_id_high_pri");
        assertEquals(NotifHealth.DND, NotifHealth.first(app));
        dnd(NotificationManager.INTERRUPTION_FILTER_ALL);
        assertEquals(NotifHealth.BATTERY, NotifHealth.first(app));
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(false);
        assertEquals(NotifHealth.OLD, NotifHealth.first(app));
        packages.removePackage("org.example.oldstaff");
        assertEquals(NotifHealth.NONE, NotifHealth.first(app));
    }

    @Test
    public void oldAppsKeepsListedVersionsAndAppsClaimingTheStaffLinks() {
        install("org.example.staff", 13);
        // At version 13 org.example.staff is not reported.
        assertEquals(List.of(), NotifHealth.oldApps(app));
        // Installing again replaces it with version 12, which is reported, while
        // org.example.oldstaff is reported even at 99.
        install("org.example.staff", 12);
        install("org.example.oldstaff", 99);
        handles("org.example.browser", null);
        handles("org.example.claimer", "staff.example.org");
        // The any-host browser is left out and the claimer of the staff host is included; the
        // installed names come first and the link claimer last.
        assertEquals(List.of("org.example.oldstaff", "org.example.staff", "org.example.claimer"),
                NotifHealth.oldApps(app));
    }

    @Test
    public void theChannelStepIsShownOnlyWhenNothingElseIsWrongAndCancelFinishes() {
        // The step=channel link still shows LINE_ALLOW while the permission is missing, and Cancel
        // finishes the screen.
        NotifFixActivity cancelled = open("sanad://notif-fix?step=channel").get();
        assertEquals(NotifFixActivity.LINE_ALLOW, message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        allow();
        open("sanad://notif-fix?step=channel");
        // Once the permission is granted the same link shows LINE_CHANNEL, even though no channel
        // exists.
        assertEquals(NotifFixActivity.LINE_CHANNEL, message());
    }

    @Test
    public void returnsToTheAppOnceAndOnlyAfterSettingsWereLeft() {
        allow();
        dnd(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ActivityController<NotifFixActivity> controller = open("sanad://notif-fix");
        assertEquals(NotifFixActivity.LINE_DND, message());
        press(AlertDialog.BUTTON_POSITIVE);
        // The priority-mode settings screen is started through the application context, so it is
        // read from the app's shadow rather than the activity's.
        assertEquals("android.settings.ZEN_MODE_PRIORITY_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());

        // A bare pause and resume is not a return from settings; only a full stop and restart is,
        // and that return starts StaffLauncher once, after which a further cycle starts nothing.
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause().stop().restart().start().resume();
        assertEquals(StaffLauncher.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRecreatedScreenShowsTheDialogAgainUnlessSettingsWereOpen() {
        allow();
        dnd(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ActivityController<NotifFixActivity> controller = open("sanad://notif-fix");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Recreation destroys the screen and builds a new one, which must show a new dialog of its
        // own with the same line.
        controller.recreate();
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(NotifFixActivity.LINE_DND, message());

        // Recreated while settings were open: coming back returns to the app.
        press(AlertDialog.BUTTON_POSITIVE);
        // Drains the settings intent so that the next read sees only what recreation starts.
        shadowOf(app).getNextStartedActivity();
        // Because settings were open when the screen was recreated, the rebuilt screen must treat
        // its resume as the return and go straight back to the app.
        controller.recreate();
        assertEquals(StaffLauncher.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
