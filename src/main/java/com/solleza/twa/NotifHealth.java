/*
 * Ranks the checks that decide whether notifications can reach the user. first walks permission,
 * link handling, channel importance, Do Not Disturb, battery restriction and leftover apps in that
 * order, and returns the key of the first that fails, or NONE. Most probes catch runtime failures
 * and fall back to a neutral value such as -1, UNKNOWN or false, so a missing service does not end
 * the walk. delivered keeps a counter and timestamp in the sanad_twa preferences, and addParams
 * copies these and the raw probe values into query parameters. The open methods start the settings
 * screens that NotifFixActivity offers.
 */
package com.solleza.twa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * يفحص ما قد يمنع وصول الإشعارات، ويُعيد أوّل سبب.
 */
final class NotifHealth {
    /**
     * NONE is empty, so callers test the result of first with isEmpty.
     */
    static final String NONE = "";
    static final String PREF = "sanad_twa";
    /**
     * Preference keys for the last delivery time, in epoch seconds, and the running delivery
     * count.
     */
    static final String DLV = "dlv_at";
    static final String DLVN = "dlv_n";

    /**
     * Keys returned by first and matched by the switch statements in NotifFixActivity.
     */
    static final String PERM = "perm";
    static final String LINK = "link";
    static final String DND = "dnd";
    static final String CHANNEL = "channel";
    static final String BATTERY = "battery";
    static final String OLD = "old";

    private NotifHealth() {}

    /** يسجّل وقت وصول آخر إشعار ويزيد عدد الإشعارات الواصلة. */
    static void delivered(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // The time is stored in seconds, for example 5,999 ms becomes 5; the count starts from 0
        // when nothing is stored.
        prefs.edit()
                .putLong(DLV, System.currentTimeMillis() / 1000)
                .putInt(DLVN, prefs.getInt(DLVN, 0) + 1)
                .apply();
    }

    static long deliveredAt(Context context) {
        // 0 means no delivery was ever recorded.
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(DLV, 0);
    }

    static int deliveredCount(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(DLVN, 0);
    }

    static int interruptionFilter(Context context) {
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // INTERRUPTION_FILTER_UNKNOWN (0) is returned when the service is absent or throws,
            // and dndBlocks treats that as not blocking.
            return nm == null ? NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                    : nm.getCurrentInterruptionFilter();
        } catch (RuntimeException ignored) {
            return NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        }
    }

    static boolean channelBypassesDnd(Context context) {
        // Channels do not exist below Android O, so the result is false there and on any failure;
        // an unknown state counts as not bypassing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = nm == null ? null :
                    nm.getNotificationChannel(NotifChannel.currentId(context));
            return channel != null && channel.canBypassDnd();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** «عدم الإزعاج» مفعّل وقناتنا لا تتجاوزه. */
    static boolean dndBlocks(Context context) {
        // INTERRUPTION_FILTER_ALL is 1; priority-only (2), none (3) and alarms-only (4) count as
        // active Do Not Disturb, while UNKNOWN (0) does not.
        return interruptionFilter(context) > NotificationManager.INTERRUPTION_FILTER_ALL
                && !channelBypassesDnd(context);
    }

    /** 1 إن كان العمل في الخلفيّة مقيّداً، 0 إن لم يكن، -1 إن تعذّرت المعرفة. */
    static int backgroundRestricted(Context context) {
        // -1 below Android P and on failure, so only a definite 1 makes batteryBlocks true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1;
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            if (am == null) return -1;
            return am.isBackgroundRestricted() ? 1 : 0;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    static int standbyBucket(Context context) {
        // -1 below Android P or on failure, which always stays under STANDBY_BUCKET_RESTRICTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1;
        try {
            UsageStatsManager usm = context.getSystemService(UsageStatsManager.class);
            return usm == null ? -1 : usm.getAppStandbyBucket();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    static boolean batteryBlocks(Context context) {
        // Either signal alone blocks: background restriction is set, or the bucket is at
        // RESTRICTED (45) or higher.
        return backgroundRestricted(context) == 1
                || standbyBucket(context) >= UsageStatsManager.STANDBY_BUCKET_RESTRICTED;
    }

    /**
     * التطبيقات القديمة المثبّتة من القائمة oldPackages، والتطبيقات غير المتصفّحات
     * التي تفتح روابط /staff/.
     */
    static List<String> oldApps(Context context) {
        // LinkedHashSet keeps first-seen order and drops a package found by both passes, so index
        // 0 is the app NotifFixActivity names and opens.
        Set<String> apps = new LinkedHashSet<>();
        PackageManager pm = context.getPackageManager();
        String mine = context.getPackageName();

        // كل عنصر: الحزمة أو الحزمة:أعلى رقم إصدار قديم.
        for (String item : context.getString(R.string.oldPackages).split(",")) {
            // Example: "com.a.b:12" is added when the installed version is 12 and skipped at 13;
            // an entry without a colon is added whenever installed. Uninstalled packages and a
            // non-numeric bound are skipped through the caught exceptions.
            String[] parts = item.trim().split(":");
            String pkg = parts[0].trim();
            if (pkg.isEmpty() || pkg.equals(mine)) continue;

            try {
                PackageInfo info = pm.getPackageInfo(pkg, 0);
                // getLongVersionCode from Android P on, otherwise the int versionCode.
                long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode() : info.versionCode;

                if (parts.length < 2 || code <= Long.parseLong(parts[1].trim())) apps.add(pkg);
            } catch (PackageManager.NameNotFoundException | NumberFormatException ignored) {
            }
        }

        // التطبيقات التي تفتح روابطنا، عدا المتصفّحات التي تفتح أيّ رابط.
        try {
            // Packages that answer a plain https link to an unrelated host are collected as
            // browsers and excluded below; a failing query leaves only the entries of the first
            // pass.
            Set<String> browsers = new LinkedHashSet<>();
            for (ResolveInfo handler : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")),
                    PackageManager.MATCH_ALL)) {
                if (handler.activityInfo != null) browsers.add(handler.activityInfo.packageName);
            }

            // A handler of this app's host under /staff/ is added only if it is neither this
            // package nor a collected browser.
            Uri probe = Uri.parse("https://" + context.getString(R.string.hostName) + "/staff/");
            for (ResolveInfo handler : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, probe).addCategory(Intent.CATEGORY_BROWSABLE),
                    PackageManager.MATCH_ALL)) {
                if (handler.activityInfo == null) continue;
                String pkg = handler.activityInfo.packageName;
                if (!pkg.equals(mine) && !browsers.contains(pkg)) apps.add(pkg);
            }
        } catch (RuntimeException ignored) {
        }

        return new ArrayList<>(apps);
    }

    /** الاسم الظاهر للتطبيق، أو اسم الحزمة إن تعذّر. */
    static String label(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return pkg;
        }
    }

    /** أوّل سبب يمنع وصول الإشعارات، أو NONE. */
    static String first(Context context) {
        // The order sets priority: a permission problem hides all the others, and OLD is reported
        // only when every earlier check passes.
        if (!NotifPerm.appEnabled(context)) return PERM;
        if (!NotifPerm.linkOk(context)) return LINK;

        int importance = NotifChannel.importance(context);
        // importance is -1 while the channel does not exist, so a missing channel is not reported,
        // and below O it is HIGH and never fails. Example: a channel lowered to IMPORTANCE_DEFAULT
        // (3) is under HIGH (4) and returns CHANNEL.
        if (importance >= 0 && importance < NotificationManager.IMPORTANCE_HIGH) return CHANNEL;

        if (dndBlocks(context)) return DND;

        if (batteryBlocks(context)) return BATTERY;

        if (!oldApps(context).isEmpty()) return OLD;

        return NONE;
    }

    /** يضيف حالة الإشعارات إلى الرابط كمعاملات. */
    static Uri.Builder addParams(Context context, Uri.Builder uri) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // nh_since is written once, on the first call, in epoch seconds and then reused, so it
        // marks when reporting started.
        long since = prefs.getLong("nh_since", 0);
        if (since == 0) {
            since = System.currentTimeMillis() / 1000;
            prefs.edit().putLong("nh_since", since).apply();
        }
        List<String> apps = oldApps(context);
        StringBuilder names = new StringBuilder();
        for (String pkg : apps) {
            // Labels are joined with an Arabic comma, while nold joins the package names with a
            // plain comma.
            if (names.length() > 0) names.append("، ");
            names.append(label(context, pkg));
        }

        // Values are raw: -1 marks unknown for nbg and nbkt, 0 for ndnd, and 0 for ndlv means no
        // delivery; ndndok is 1 whenever Do Not Disturb is not blocking.
        return uri
                .appendQueryParameter("ndnd", String.valueOf(interruptionFilter(context)))
                .appendQueryParameter("ndndok", dndBlocks(context) ? "0" : "1")
                .appendQueryParameter("nbg", String.valueOf(backgroundRestricted(context)))
                .appendQueryParameter("nbkt", String.valueOf(standbyBucket(context)))
                .appendQueryParameter("ndlv", String.valueOf(deliveredAt(context)))
                .appendQueryParameter("ndlvn", String.valueOf(deliveredCount(context)))
                .appendQueryParameter("nsince", String.valueOf(since))
                .appendQueryParameter("nold", TextUtils.join(",", apps))
                .appendQueryParameter("noldn", names.toString())
                .appendQueryParameter("nver", "2");
    }

    static boolean openDnd(Activity activity) {
        // Tries the priority-mode screen on O and later, then the general Do Not Disturb screen,
        // then NotifPerm.openSettings, returning true at the first that starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && NotifPerm.start(activity, new Intent("android.settings.ZEN_MODE_PRIORITY_SETTINGS")))
            return true;
        if (NotifPerm.start(activity, new Intent("android.settings.ZEN_MODE_SETTINGS"))) return true;
        return NotifPerm.openSettings(activity, null);
    }

    static boolean openBattery(Activity activity) {
        // Opens this app's own details page, where LINE_BATTERY guides the user.
        return NotifPerm.start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    static boolean openApp(Activity activity, String pkg) {
        // The same details page for another package, where LINE_OLD asks for uninstall.
        return NotifPerm.start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + pkg)));
    }
}
