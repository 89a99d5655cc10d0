package com.solleza.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * قناة إشعارات بأعلى أهمّية، يُشتقّ معرّفها من اسم القناة المحفوظ.
 */
final class NotifChannel {
    /**
     * The same preferences file that NotifHealth uses.
     */
    static final String PREF = "sanad_twa";
    static final String REAL_NAME = "chrome_channel_name";

    private NotifChannel() {}

    /** يُبنى معرّف القناة من اسمها مباشرةً — لا حاجة لحفظه معه. */
    static String idFor(String name) {
        // Ids differ only when names do. Locale.ROOT keeps the lowercasing independent of the
        // device language. "Team Alerts" becomes "team_alerts_channel_id_high_pri"; only spaces
        // are replaced.
        return name.toLowerCase(Locale.ROOT).replace(' ', '_') + "_channel_id_high_pri";
    }

    /** الاسم المحفوظ، وإلّا «عام» بالعربية أو General بغيرها. */
    static String name(Context context) {
        String saved = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(REAL_NAME, null);
        // An empty saved value counts as unset and falls back to the default name.
        if (saved != null && !saved.isEmpty()) return saved;
        return "ar".equals(Locale.getDefault().getLanguage()) ? "عام" : "General";
    }

    static String currentId(Context context) {
        return idFor(name(context));
    }

    /** ينشئ القناة بأعلى أهمّية إن لم تكن موجودة. */
    static void ensure(Context context, String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // A null or empty name creates no channel.
        if (name == null || name.isEmpty()) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        String id = idFor(name);
        // إنشاء القناة لا يُعيد ضبطها إن وُجدت — آمنٌ تنفيذه مع كل إطلاق.
        if (nm.getNotificationChannel(id) != null) return;

        NotificationChannel channel = new NotificationChannel(
                id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        channel.enableVibration(true);
        // Starts at once, vibrates 250 ms, pauses 150 ms, then vibrates 250 ms.
        channel.setVibrationPattern(new long[]{0, 250, 150, 250});
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(channel);
    }

    /** يحفظ الاسم إن اختلف، ويحذف قناة الاسم السابق. */
    static void remember(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Read before the new value is written, because name() returns the saved name.
        String old = name(context);
        // Compares with the raw stored value, not name(), so the first call still stores a name
        // that equals the default.
        if (name.equals(prefs.getString(REAL_NAME, null))) return;

        prefs.edit().putString(REAL_NAME, name).apply();
        // إن تغيّر الاسم تغيّر معرّف القناة أيضاً؛ فنحذف القناة القديمة.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !idFor(old).equals(idFor(name))) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(idFor(old)) != null) {
                nm.deleteNotificationChannel(idFor(old));
            }
        }
    }

    /** أهمّية قناتنا الحالية، أو -1 إن لم تُنشأ بعد. */
    static int importance(Context context) {
        // Before channels existed, the channel check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return NotificationManager.IMPORTANCE_HIGH;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = nm == null ? null :
                nm.getNotificationChannel(currentId(context));
        return channel == null ? -1 : channel.getImportance();
    }

    static boolean appEnabled(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // With no manager, notifications are treated as enabled, so the check does not block.
        return nm == null || nm.areNotificationsEnabled();
    }
}
