package com.solleza.twa;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

/**
 * Asks for notification permission, or opens the matching settings screen,
 * and reports the resulting status.
 *
 * <p>Launched through the PendingIntent returned for the
 * {@code getNotificationPermissionRequestPendingIntent} command.</p>
 */
public class PermRequestActivity extends Activity {

    /**
     * Same key the delegation service reads from the command arguments.
     */
    static final String EXTRA_CHANNEL = "notificationChannelName";

    /** Extra carrying a Messenger the decision is sent to. */
    static final String EXTRA_MESSENGER = "messenger";

    static final String KEY_STATUS = "permissionStatus";

    /**
     * Kept distinct from the launcher's request code 7301.
     */
    private static final int REQ = 7302;

    /** The channel asked about. */
    private String channel;
    private Messenger messenger;
    private boolean inSettings;

    /** A settings screen is not answerable until the app has actually left it. */
    private boolean left;

    /** Time of the permission request; an answer faster than this means no dialog was shown. */
    private long askedAt;

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means one PendingIntent per app; each call replaces
     * its channel extra, so an intent handed out earlier launches with the newest channel.
     */
    static PendingIntent pendingIntent(Context context, String channel) {
        Intent intent = new Intent(context.getApplicationContext(), PermRequestActivity.class)
                .putExtra(EXTRA_CHANNEL, channel);

        // Mutable so that the browser's Messenger extra is filled in; below API 31 the flag is 0,
        // leaving the platform default.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | FLAG_MUTABLE_CREATOR;
        return PendingIntent.getActivity(context.getApplicationContext(), 0, intent, flags);
    }

    /**
     * {@link PendingIntent#FLAG_MUTABLE} from API 31, which is when it was added.
     */
    private static final int FLAG_MUTABLE_CREATOR =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        channel = intent.getStringExtra(EXTRA_CHANNEL);
        messenger = intent.getParcelableExtra(EXTRA_MESSENGER);

        // Recreated: never ask again; only wait for the return from settings.
        if (savedInstanceState != null) {
            inSettings = savedInstanceState.getBoolean("inSettings");
            // After recreation, answer on the next resume if a settings screen was open.
            left = inSettings;
            return;
        }

        // Already shown as enabled: reply at once with nothing on screen.
        if (NotifPerm.enabled(this, channel)) {
            answer();
            return;
        }

        // Only the runtime permission can be asked for in a dialog; a switched-off app or channel
        // must go to settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotifPerm.appEnabled(this)
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Start time for the 600 ms check in the result callback.
            askedAt = SystemClock.elapsedRealtime();
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ);
            return;
        }

        // Nothing to ask at runtime, so send the user to the settings screen.
        settings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ) return;

        if (NotifPerm.enabled(this, channel)) {
            answer();
            return;
        }

        // A result that came back at once means the dialog was not shown; a
        // granted app with a disabled channel needs the settings screen too.
        if (SystemClock.elapsedRealtime() - askedAt < 600L
                || NotifPerm.appEnabled(this)) {
            settings();
            return;
        }

        // The dialog was shown and declined: report ASK without sending the user to settings.
        answer();
    }

    private void settings() {
        inSettings = NotifPerm.openSettings(this, channel);
        // If there is no settings screen at all there is nothing to come back
        // from, so answer now rather than waiting on a resume that never comes.
        if (!inSettings) answer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only once this Activity has really been left does a later resume mean
        // the user came back from settings.
        if (inSettings) left = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are needed so the resume right after launching settings does not answer
        // early.
        if (inSettings && left) {
            inSettings = false;
            answer();
        }
    }

    private void answer() {
        // Several paths can reach here; the reply is sent and finish() called at most once.
        if (finished) return;
        finished = true;

        int status = NotifPerm.status(this, channel);

        // Once granted, make sure the channel exists.
        if (status == NotifPerm.GRANTED) {
            // Granted status means the channel is ensured here, not only at delivery.
            NotifChannel.ensure(this,
                    channel != null && !channel.isEmpty() ? channel : NotifChannel.name(this));
        }

        // Without a Messenger nobody is told; the activity only finishes.
        if (messenger != null) {
            Bundle data = new Bundle();
            data.putInt(KEY_STATUS, status);

            Message reply = Message.obtain();
            reply.setData(data);
            try {
                messenger.send(reply);
            } catch (RemoteException ignored) {
                // The waiting side is gone. Nothing to do.
            }
        }

        finish();
    }

    private boolean finished;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only inSettings is kept; onCreate rebuilds "left" from it.
        outState.putBoolean("inSettings", inSettings);
    }
}
