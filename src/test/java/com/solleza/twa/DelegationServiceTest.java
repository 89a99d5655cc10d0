/*
 * Drives SanadDelegationService the way a browser does: the setup resolves the service by the
 * trusted web activity action, and the tests then call onExtraCommand, onAreNotificationsEnabled
 * and onNotifyNotificationWithChannel directly. Robolectric shadows stand in for the permission
 * grant and the NotificationManager. Each test gets a fresh service, and POST_NOTIFICATIONS stays
 * ungranted until allow() runs. State outlives a single call: the remembered channel name is read
 * back through NotifChannel.name, and the delivered count later shows up in the URL that
 * StaffLauncher opens.
 */
package com.solleza.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 2, 4 and 5: the browser's calls into the delegation service. */
@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {

    private SanadDelegationService service;
    private NotificationManager nm;

    @Before
    public void create() {
        // A browser finds the service by its action.
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
                .setPackage("com.solleza.twa");
        // Resolving through the package manager checks that the manifest routes this action, in
        // this package, to the service class, so every test fails here if that routing changes.
        assertEquals(SanadDelegationService.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveService(bind, 0).serviceInfo.name);
        // create() runs only onCreate and nothing is bound, so the tests reach the service's
        // callbacks as plain method calls.
        service = Robolectric.buildService(SanadDelegationService.class).create().get();
        nm = service.getSystemService(NotificationManager.class);
    }

    /**
     * Builds the extras a browser sends with a command, holding only the channel name; it is
     * package-private and static so that PermRequestActivityTest can reuse it.
     */
    static Bundle channel(String name) {
        Bundle args = new Bundle();
        args.putString("notificationChannelName", name);
        return args;
    }

    private void allow() {
        // Until this runs the permission is not granted, which the tests expect to read back as
        // the ASK status.
        shadowOf(service.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void checkPermissionRepliesTheStatusAndRemembersTheChannel() {
        // The third argument is a null callback; with nothing granted yet the reply must carry ASK
        // and success true.
        Bundle reply = service.onExtraCommand("checkNotificationPermission", channel("Team Alerts"), null);
        assertEquals(NotifPerm.ASK, reply.getInt("permissionStatus"));
        assertTrue(reply.getBoolean("success"));

        allow();
        // The channel is made before the second check, so GRANTED is expected with both the
        // permission and the channel in place.
        NotifChannel.ensure(service, "Team Alerts");
        reply = service.onExtraCommand("checkNotificationPermission", channel("Team Alerts"), null);
        assertEquals(NotifPerm.GRANTED, reply.getInt("permissionStatus"));
        assertEquals("Team Alerts", NotifChannel.name(service));

        // A new name deletes the old name's channel.
        service.onExtraCommand("checkNotificationPermission", channel("Shift News"), null);
        assertEquals("Shift News", NotifChannel.name(service));
        // The channel id is derived from the name, for example "Team Alerts" gives
        // "team_alerts_channel_id_high_pri"; switching to "Shift News" must delete the channel
        // under the old id.
        assertNull(nm.getNotificationChannel("team_alerts_channel_id_high_pri"));

        // No name: the library's own answer.
        assertNull(service.onExtraCommand("checkNotificationPermission", channel(""), null));
        // An empty name gets a null reply and must leave the remembered name as it was.
        assertEquals("Shift News", NotifChannel.name(service));
    }

    @Test
    public void areNotificationsEnabledOnlyReads() {
        allow();
        assertTrue(service.onAreNotificationsEnabled("Team Alerts"));
        // The query must only read: with no channel yet the answer is true, yet no channel is
        // created.
        assertTrue(nm.getNotificationChannels().isEmpty());

        nm.createNotificationChannel(new NotificationChannel("team_alerts_channel_id_high_pri",
                "Team Alerts", NotificationManager.IMPORTANCE_NONE));
        // A channel at IMPORTANCE_NONE under the derived id turns the answer false, while the
        // counts show that no channel was added and nothing was posted.
        assertFalse(service.onAreNotificationsEnabled("Team Alerts"));
        assertEquals(1, nm.getNotificationChannels().size());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void deliveryEnsuresAHighChannelPostsAndCountsOnlyWhenPosted() {
        allow();
        ShadowNotificationManager shadow = shadowOf(nm);
        // With notifications switched off for the app, delivery must return false, post nothing
        // and leave the delivered count at 0.
        shadow.setNotificationsEnabled(false);
        assertFalse(service.onNotifyNotificationWithChannel("tag", 1, notification(), "Team Alerts"));
        assertEquals(0, shadow.size());
        assertEquals(0, NotifHealth.deliveredCount(service));

        shadow.setNotificationsEnabled(true);
        assertTrue(service.onNotifyNotificationWithChannel("tag", 1, notification(), "Team Alerts"));
        // The notification was built for channel "any", yet after delivery the derived channel
        // exists at IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel("team_alerts_channel_id_high_pri").getImportance());
        Notification posted = shadow.getNotification("tag", 1);
        assertNotNull(posted);
        assertEquals(Notification.VISIBILITY_PUBLIC, posted.visibility);
        assertEquals("Team Alerts", NotifChannel.name(service));

        // Seen by the page as ndlvn.
        StaffLauncher launcher = StaffLauncherTest.start(StaffLauncherTest.fromLauncher());
        // Only the one successful post counts, so the next launch puts ndlvn=1 in the page URL;
        // the refused post above added nothing.
        assertEquals("1", shadowOf(launcher).getNextStartedActivity().getData()
                .getQueryParameter("ndlvn"));
    }

    private Notification notification() {
        // The builder needs some channel id, and "any" is used only to satisfy it.
        return new Notification.Builder(service, "any")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Shift")
                .build();
    }
}
