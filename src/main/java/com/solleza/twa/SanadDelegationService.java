package com.solleza.twa;

import android.app.Notification;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

import com.google.androidbrowserhelper.trusted.DelegationService;

/**
 * Delegation service that answers notification permission queries from the
 * page and adjusts notifications before they are posted.
 */
public class SanadDelegationService extends DelegationService {

    /**
     * Handles the two permission commands when a channel name is given; all else goes to the
     * library.
     */
    @Override
    public Bundle onExtraCommand(String commandName, Bundle args,
                                 TrustedWebActivityCallbackRemote callback) {
        // A failure here falls through to the library's handling instead of crashing.
        try {
            // Uses the same key as the permission activity, so both read the channel from one
            // extra.
            String channel = args == null ? null : args.getString(PermRequestActivity.EXTRA_CHANNEL);

            // An empty or missing channel is not handled here and goes to the library.
            if ("checkNotificationPermission".equals(commandName)
                    && channel != null && !channel.isEmpty()) {
                NotifChannel.remember(this, channel);

                Bundle reply = new Bundle();
                // Reports GRANTED or ASK only, never DENIED.
                reply.putInt(PermRequestActivity.KEY_STATUS, NotifPerm.status(this, channel));
                reply.putBoolean("success", true);
                return reply;
            }

            if ("getNotificationPermissionRequestPendingIntent".equals(commandName)
                    && channel != null && !channel.isEmpty()) {
                Bundle reply = new Bundle();
                reply.putParcelable("notificationPermissionRequestPendingIntent",
                        PermRequestActivity.pendingIntent(this, channel));
                reply.putBoolean("success", true);
                return reply;
            }
        } catch (RuntimeException ignored) {
            // Fall through to whatever the library does with it.
        }

        return super.onExtraCommand(commandName, args, callback);
    }

    /** Only ever a read — nothing may be shown as a side effect of asking. */
    @Override
    public boolean onAreNotificationsEnabled(String channel) {
        try {
            return NotifPerm.enabled(this, channel);
        } catch (RuntimeException e) {
            // Fall back to the library's answer.
            return super.onAreNotificationsEnabled(channel);
        }
    }

    @Override
    public boolean onNotifyNotificationWithChannel(String platformTag, int platformID,
                                                   Notification notification,
                                                   String channelName) {
        // Remember and ensure the channel on every delivery, before the library posts.
        try {
            // Done before super so the channel exists when the library posts to it.
            NotifChannel.remember(this, channelName);
            NotifChannel.ensure(this, channelName);

            // Show the full notification on the lockscreen.
            if (notification != null) {
                // Changes the passed notification in place, before the library posts it.
                notification.visibility = Notification.VISIBILITY_PUBLIC;
            }
        } catch (RuntimeException ignored) {
            // Post with whatever is actually there.
        }

        // True only when the library actually posted the notification.
        boolean posted = super.onNotifyNotificationWithChannel(
                platformTag, platformID, notification, channelName);

        // Only record health once something has really been delivered.
        if (posted) {
            try {
                // Failures here are swallowed so health accounting cannot change the delivery
                // result.
                NotifHealth.delivered(this);
            } catch (RuntimeException ignored) {
                // Never let health accounting reach the caller.
            }
        }

        return posted;
    }
}
