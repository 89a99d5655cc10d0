/*
 * Tests PermRequestActivity as reached through the PendingIntent the delegation service hands out
 * for getNotificationPermissionRequestPendingIntent. open() fetches it and sends it with a
 * Messenger extra, the way a browser does, then builds the activity from the intent it started.
 * Each permissionStatus the activity sends back through that Messenger is collected in replies.
 * The cases are a direct grant, a switched-off channel sent to its settings, and a refusal that
 * arrives at once versus one after two seconds.
 */
package com.solleza.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 3: the permission screen behind the PendingIntent, driven as a browser does. */
@RunWith(RobolectricTestRunner.class)
public class PermRequestActivityTest {

    private static final String[] PERM = {Manifest.permission.POST_NOTIFICATIONS};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the Messenger's handler on the main looper, so it grows only when that looper is
     * idled; each reply adds one entry, so a second reply would show up as a second entry.
     */
    private final List<Integer> replies = new ArrayList<>();

    /** Asks the service for the PendingIntent and sends it with a Messenger, as a browser does. */
    private ActivityController<PermRequestActivity> open(String channel) throws Exception {
        SanadDelegationService service =
                Robolectric.buildService(SanadDelegationService.class).create().get();
        // Each call builds a new service; only the PendingIntent in its reply is used.
        PendingIntent pending = service.onExtraCommand(
                "getNotificationPermissionRequestPendingIntent",
                DelegationServiceTest.channel(channel), null)
                .getParcelable("notificationPermissionRequestPendingIntent");
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            replies.add(msg.getData().getInt("permissionStatus"));
            return true;
        }));
        // The messenger rides as a fill-in extra on the PendingIntent; the resulting start is read
        // from the app's shadow and then built as a real activity.
        pending.send(app, 0, new Intent().putExtra("messenger", messenger));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermRequestActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PermRequestActivity.class, started).setup();
    }

    private void answer(PermRequestActivity activity, int result) {
        // Delivers the answer by hand with the request code the screen is expected to use, then
        // idles so any Messenger reply arrives.
        activity.onRequestPermissionsResult(7302, PERM, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksThePermissionAndRepliesOnceAnswered() throws Exception {
        PermRequestActivity activity = open("Team Alerts").get();
        assertEquals(PERM[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Opening asks for the permission at once, and no reply may come before the answer.
        assertTrue(replies.isEmpty());

        shadowOf(app).grantPermissions(PERM);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(NotifPerm.GRANTED), replies);
        assertTrue(activity.isFinishing());
        // After the grant, the channel exists under the id derived from "Team Alerts".
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel("team_alerts_channel_id_high_pri"));
    }

    @Test
    public void aChannelSwitchedOffGoesToItsSettingsAndRepliesWhenBack() throws Exception {
        shadowOf(app).grantPermissions(PERM);
        // With the permission granted but the channel at IMPORTANCE_NONE, there is no prompt; the
        // channel's own settings open instead, keyed by the derived id.
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("team_alerts_channel_id_high_pri", "Team Alerts",
                        NotificationManager.IMPORTANCE_NONE));
        ActivityController<PermRequestActivity> controller = open("Team Alerts");
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("team_alerts_channel_id_high_pri", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // The resume right after opening settings does not answer; coming back does.
        controller.pause().resume();
        // The resume right after the pause is not a return; only the full stop and restart makes
        // it reply, and since the channel is still off the reply is ASK.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(replies.isEmpty());
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(NotifPerm.ASK), replies);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aQuickRefusalGoesToSettingsWhileADeclinedDialogOnlyReplies() throws Exception {
        // No dialog shown: the refusal comes back at once.
        PermRequestActivity quick = open("Team Alerts").get();
        // Drains the permission prompt's intent so the next read sees what the answer starts.
        shadowOf(quick).getNextStartedActivity();
        // A refusal with no main-looper time passed sends the user to the app's notification
        // settings, sends no reply and keeps the screen open.
        answer(quick, PackageManager.PERMISSION_DENIED);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(quick).getNextStartedActivity().getAction());
        assertTrue(replies.isEmpty());
        assertFalse(quick.isFinishing());

        // The user read the dialog and declined.
        PermRequestActivity declined = open("Team Alerts").get();
        shadowOf(declined).getNextStartedActivity();
        // Two seconds pass before this refusal, so it counts as a declined dialog: no settings
        // open, a single ASK reply arrives and the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        answer(declined, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(declined).getNextStartedActivity());
        assertEquals(List.of(NotifPerm.ASK), replies);
        assertTrue(declined.isFinishing());
    }
}
