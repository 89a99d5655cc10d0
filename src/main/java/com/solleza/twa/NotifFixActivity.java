/*
 * Shows one dialog naming the first blocking problem reported by NotifHealth.first, or an
 * all-clear, and its positive button routes to the matching fix: the runtime permission prompt, a
 * settings screen, or back to the launcher. The opened and left flags together detect a round trip
 * to settings. go or its helpers set opened when a screen was started, onStop marks left, and the
 * next onResume sends the user to StaffLauncher through backToApp. done makes that hand-off run at
 * most once, and opened is saved so a recreated activity skips the dialog.
 */
package com.solleza.twa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import java.util.List;

/**
 * يعرض أوّل مشكلة تمنع وصول الإشعارات، ويفتح الإعداد المناسب لإصلاحها.
 */
public class NotifFixActivity extends Activity {

    /**
     * Each English settings label sits inside U+2066 and U+2069 directional isolates, so the
     * left-to-right words do not reorder the surrounding right-to-left sentence.
     */
    static final String LINE_CHANNEL = "شغّل «منبثق (\u2066Show as pop-up\u2069)» و«صوت (\u2066Sound\u2069)» وارجع.";
    static final String LINE_ALLOW = "اكبس «اسمح (\u2066Allow\u2069)».";
    static final String LINE_BATTERY = "اكبس «البطارية (\u2066Battery\u2069)» ← «غير مقيّد (\u2066Unrestricted\u2069)» وارجع.";
    static final String LINE_DND = "«عدم الإزعاج (\u2066Do not disturb\u2069)» شغّال — طفّيه، "
            + "أو زيد التطبيق للاستثناءات (\u2066Exceptions\u2069).";
    static final String LINE_LINK = "شغّل «فتح الروابط المدعومة (\u2066Open supported links\u2069)» وارجع.";
    static final String LINE_OK = "✓ الإشعارات شغّالة";
    /**
     * The %s placeholder receives the label of the first old app; onCreate fills it with
     * String.format.
     */
    static final String LINE_OLD = "في تطبيق قديم عم ياخد الإشعارات: «%s» ← «إلغاء التثبيت (\u2066Uninstall\u2069)».";
    static final String LINE_PERM_OFF = "شغّل «السماح بالإشعارات (\u2066Allow notifications\u2069)» وارجع.";

    /**
     * Request code that onRequestPermissionsResult checks, so results of other permission requests
     * are ignored.
     */
    private static final int REQ = 7303;

    /**
     * True once this activity started a settings screen, until onResume consumes the return.
     */
    private boolean opened;
    /**
     * Set only by onStop while opened is true; onResume needs both flags, so a return counts only
     * after the activity was actually stopped with settings open.
     */
    private boolean left;
    /**
     * Guards backToApp so the launcher is started and finish is called at most once.
     */
    private boolean done;
    /**
     * elapsedRealtime of the last permission request, so the gap is unaffected by wall-clock
     * changes.
     */
    private long askedAt;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // After a recreation while settings were open, the dialog is not shown again. Both flags
        // are set, so the next onResume returns to the app.
        if (saved != null && saved.getBoolean("opened")) {
            opened = left = true;
            return;
        }

        String what = NotifHealth.first(this);
        // The link's step=channel forces the channel screen only when first() found nothing; for
        // example, if first() returned PERM the link is ignored.
        Uri link = getIntent() == null ? null : getIntent().getData();
        String step = link == null ? null : link.getQueryParameter("step");
        if (what.isEmpty() && step != null && step.equals(NotifHealth.CHANNEL)) {
            what = NotifHealth.CHANNEL;
        }
        // Computed up front because both the OLD message and go use its first entry.
        List<String> apps = NotifHealth.oldApps(this);
        // True only on Android 13 and later with the permission not yet granted; the app then
        // shows the system prompt itself, and the button reads OK instead of Settings.
        boolean asksHere = what.equals(NotifHealth.PERM)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED;

        String text;
        switch (what) {
            case NotifHealth.PERM:
                text = asksHere ? LINE_ALLOW : LINE_PERM_OFF;
                break;
            case NotifHealth.LINK:
                text = LINE_LINK;
                break;
            case NotifHealth.DND:
                text = LINE_DND;
                break;
            case NotifHealth.BATTERY:
                text = LINE_BATTERY;
                break;
            case NotifHealth.OLD:
                text = String.format(LINE_OLD,
                        apps.isEmpty() ? "" : NotifHealth.label(this, apps.get(0)));
                break;
            case NotifHealth.CHANNEL:
                text = LINE_CHANNEL;
                break;
            default:
                text = LINE_OK;
                break;
        }

        // Effectively final copy of what, so the button lambdas can capture it.
        final String fix = what;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("🔔 صلّحها")
                .setMessage(text)
                .setOnCancelListener(dl -> finish());

        // With no problem found there is a single OK button back to the app; otherwise the
        // positive button applies the fix and Cancel just finishes.
        if (fix.isEmpty()) {
            dialog.setPositiveButton("تمام (\u2066OK\u2069)", (d, w) -> backToApp());
        } else {
            dialog.setPositiveButton(asksHere ? "تمام (\u2066OK\u2069)" : "افتح الإعدادات (\u2066Settings\u2069)",
                    (d, w) -> go(fix, asksHere, apps))
                    .setNegativeButton("إلغاء (\u2066Cancel\u2069)", (d, w) -> finish());
        }

        // The dialog is created before showing so the show listener can reach its window; the
        // decor view exists only once the dialog is shown, which is when it is forced
        // right-to-left.
        AlertDialog built = dialog.create();
        built.setOnShowListener(shown -> {
            android.view.Window window = built.getWindow();
            View decor = window == null ? null : window.getDecorView();
            if (decor != null) decor.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        });
        built.show();
    }

    /**
     * Branches that return leave completion to askNow, openLinks, openSettings or backToApp. The
     * break branches fall to the shared check at the end, which finishes when no screen could be
     * started and otherwise leaves opened true for onResume.
     */
    private void go(String fix, boolean ask, List<String> old) {
        switch (fix) {
            case NotifHealth.PERM:
                if (ask) askNow();
                else openSettings();
                return;

            case NotifHealth.LINK:
                openLinks();
                return;

            case NotifHealth.OLD:
                // With no old app listed nothing is opened, so the activity finishes.
                opened = !old.isEmpty()
                        && NotifHealth.openApp(this, old.get(0));
                break;

            case NotifHealth.BATTERY:
                opened = NotifHealth.openBattery(this);
                break;

            case NotifHealth.DND:
                opened = NotifHealth.openDnd(this);
                break;

            case NotifHealth.CHANNEL:
                openSettings();
                return;

            default:
                backToApp();
                return;
        }

        if (!opened) finish();
    }

    private void askNow() {
        askedAt = SystemClock.elapsedRealtime();
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ) return;

        // The result arrays are not read; any enabled state ends at the launcher, and a slow
        // denial just closes the activity.
        if (NotifPerm.appEnabled(this)) backToApp();
        else if (SystemClock.elapsedRealtime() - askedAt < 600) {
            // ردٌّ سريع جدّاً يعني غالباً أنّ النظام لم يعرض طلب الإذن، فنفتح الإعدادات.
            openSettings();
        } else {
            finish();
        }
    }

    private void openLinks() {
        opened = NotifPerm.openLinkSettings(this);
        if (!opened) finish();
    }

    private void openSettings() {
        opened = NotifPerm.openSettings(this, null);
        if (!opened) finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops for other reasons, while no settings screen is pending, leave left unchanged and
        // cannot trigger the return.
        if (opened) left = true;
    }

    // عاد المستخدم من الإعدادات التي فتحناها.
    @Override
    protected void onResume() {
        super.onResume();
        if (opened && left) {
            // Cleared first so a later resume does not start the launcher again.
            opened = false;
            backToApp();
        }
    }

    private void backToApp() {
        if (done) return;
        done = true;

        try {
            // The activity is started as a launcher entry in a new task; a failure to start it is
            // swallowed so finish still runs.
            startActivity(new Intent(this, StaffLauncher.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
        }

        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        // Only opened is saved; onCreate reads it back to skip the dialog after recreation.
        saved.putBoolean("opened", opened);
    }
}
