/*
 * Tests StaffLauncher: the first start asks for POST_NOTIFICATIONS once and opens nothing until it
 * is answered, then opens the staff page with query parameters that carry notification state, and
 * later starts open at once. start and fromLauncher are also used by DelegationServiceTest and
 * StartApp.
 */
package com.solleza.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StaffLauncherTest {

    private static final String[] PERM = {Manifest.permission.POST_NOTIFICATIONS};

    static StaffLauncher start(Intent intent) {
        // setup() runs create, start and resume before the activity is returned.
        return Robolectric.buildActivity(StaffLauncher.class, intent).setup().get();
    }

    /** The intent the Android launcher starts the app with. */
    static Intent fromLauncher() {
        // The launch intent names the launcher activity and carries no data, so the page that
        // opens is the default URL.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solleza.twa");
    }

    @Test
    public void firstStartAsksOnceThenOpensThePageWithItsState() {
        StaffLauncher first = start(fromLauncher());
        ShadowActivity shadow = shadowOf(first);
        assertEquals(PERM[0], shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Only the permission prompt is shown until the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadow.getNextStartedActivity().getAction());
        // Nothing else was started: the page waits for the answer.
        assertNull(shadow.getNextStartedActivity());

        // The user declines.
        first.onRequestPermissionsResult(7301, PERM, new int[]{PackageManager.PERMISSION_DENIED});
        Uri url = shadow.getNextStartedActivity().getData();
        // Compares only up to the first '&', so apkfix=1 must come first while the remaining
        // parameters may follow in any order.
        assertEquals("https://staff.example.org/staff/?apkfix=1",
                url.toString().substring(0, url.toString().indexOf('&')));
        assertEquals("com.solleza.twa", url.getQueryParameter("pkg"));
        // These are the values expected after a refusal on a fresh app; ndlvn is 0 because nothing
        // has been delivered yet.
        assertEquals("1", url.getQueryParameter("nok"));
        assertEquals("4", url.getQueryParameter("nch"));
        assertEquals("1", url.getQueryParameter("nver_app"));
        assertEquals("0", url.getQueryParameter("ndlvn"));
        assertEquals("2", url.getQueryParameter("nver"));

        // A later start does not ask again and opens at once.
        ShadowActivity later = shadowOf(start(fromLauncher()));
        // The first start was remembered, so this new instance neither prompts nor waits.
        assertNull(later.getLastRequestedPermission());
        assertEquals("4", later.getNextStartedActivity().getData().getQueryParameter("nch"));
    }

    @Test
    public void anotherUrlOfTheHostPassesUnchanged() {
        String link = "https://staff.example.org/staff/shift?id=7";
        // A VIEW link to another page of the host is opened as given once the answer comes, with
        // no parameters added.
        StaffLauncher launcher = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        shadowOf(launcher).getNextStartedActivity();
        launcher.onRequestPermissionsResult(7301, PERM, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(link, shadowOf(launcher).getNextStartedActivity().getData().toString());
    }
}
