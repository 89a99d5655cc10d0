package com.solleza.twa;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Stateless helpers for notification permission, channel state, link handling and the settings
 * screens that change them.
 */
final class NotifPerm {

    /** Permission status values reported back to the web. */
    static final int GRANTED = 0;
    static final int DENIED = 1;
    static final int ASK = 2;

    private NotifPerm() {}

    /**
     * True when this app itself is allowed to post notifications: the runtime
     * permission on Android 13 and later, and the app-level switch.
     */
    static boolean appEnabled(Context context) {
        // The runtime permission only exists from API 33; below that, only the app-level switch
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // A missing NotificationManager counts as enabled, so this check leans toward true rather
        // than false.
        return nm == null || nm.areNotificationsEnabled();
    }

    /**
     * True when the named channel is not switched off.
     *
     * <p>A channel that does not exist counts as allowed. Only an existing
     * channel set to IMPORTANCE_NONE means off. An empty name falls back to the
     * current channel.</p>
     */
    static boolean channelOn(Context context, String channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return true;

        NotificationChannel ch = nm.getNotificationChannel(
                channel != null && !channel.isEmpty()
                        ? NotifChannel.idFor(channel) : NotifChannel.currentId(context));
        return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Whether a delivered notification will actually be shown to the user. */
    static boolean enabled(Context context, String channel) {
        return appEnabled(context) && channelOn(context, channel);
    }

    /**
     * Never returns DENIED: anything not fully enabled is reported as ASK.
     */
    static int status(Context context, String channel) {
        return enabled(context, channel) ? GRANTED : ASK;
    }

    /**
     * Whether Android will open this site's links in the app.
     *
     * @return 3 when link handling is not allowed for the app, otherwise the
     *         platform's state for the host (2 verified, 1 selected, 0 none),
     *         or -1 when there is no answer.
     */
    static int linkState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return -1;
        try {
            DomainVerificationManager dvm = context.getSystemService(
                    DomainVerificationManager.class);
            if (dvm == null) return -1;

            DomainVerificationUserState state =
                    dvm.getDomainVerificationUserState(context.getPackageName());
            if (state == null) return -1;

            // Checked before the host lookup, so an app whose link handling is turned off reports
            // 3 even if its host is verified.
            if (!state.isLinkHandlingAllowed()) return 3; // none allowed

            Integer host = state.getHostToStateMap().get(context.getString(R.string.hostName));
            if (host == null) return -1;

            // Reported as 2 (verified) and 1 (selected); any other value collapses to 0.
            if (host == DomainVerificationUserState.DOMAIN_STATE_VERIFIED) return 2;
            if (host == DomainVerificationUserState.DOMAIN_STATE_SELECTED) return 1;
            return 0;
        } catch (RuntimeException | PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Whether links resolve here: verified (2), selected (1), or unknown (-1). */
    static boolean linkOk(Context context) {
        int s = linkState(context);
        // Unknown counts as fine, so only 0 (none) and 3 (not allowed) give false.
        return s == -1 || s == 1 || s == 2;
    }

    /**
     * Open the screen where the user can hand links to the app, falling back to
     * the app details screen.
     */
    static boolean openLinkSettings(Activity activity) {
        // The open-by-default screen exists only from API 31; on failure the generic app details
        // screen is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent dedicated = new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            if (start(activity, dedicated)) return true;
        }
        return start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Most precise settings screen the platform offers.
     *
     * <p>When this app is blocked entirely only the per-app screen is used; the
     * channel screen is tried only when the app itself is enabled. The channel
     * is ensured before it is named.</p>
     */
    static boolean openSettings(Activity activity, String channel) {
        String pkg = activity.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (appEnabled(activity)) {
                String use = channel != null && !channel.isEmpty()
                        ? channel : NotifChannel.name(activity);
                NotifChannel.ensure(activity, use);

                if (start(activity, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, NotifChannel.idFor(use)))) {
                    return true;
                }
            }

            // Per-app notification screen, API 26 and later; used when the app is blocked or the
            // channel screen cannot start.
            if (start(activity, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg))) {
                return true;
            }
        }
        // Last resort on every API level.
        return start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + pkg)));
    }

    /**
     * Returns whether a screen started, so callers can chain attempts.
     */
    static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // Report false and let the caller try the next screen.
            return false;
        }
    }
}
