/*
 * Static helpers used by the overlay services. They create the notification channel and builder
 * behind the services' foreground notifications, check whether a service is running by its short
 * class name, and answer the trial check consulted before a tap acts. Each helper keeps no state
 * and works from the Context it is given.
 */
package jp.gartenia.android.ad_blocker;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class Common {
    /**
     * Serves as the foreground notification id in both services and as the suffix of the channel
     * id, so changing it also changes the channel.
     */
    public static final int NOTIFI_REFRESH_ID = 111111;

    /**
     * Returns the package of the activity that resolves the home intent as the default.
     */
    public static String get_home_app_package_name(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            // Intent that matches the launcher (home) app
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            // Resolve the default home app
            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resolveInfo != null) {
                // Package name of the home app
                return resolveInfo.activityInfo.packageName;
            }

        } catch (Exception e) {
            e.getStackTrace();
        }

        // Reached when resolveActivity returns null or any step throws.
        return "test";
    }

    /**
     * Creates or re-registers the channel before returning the builder, so the builder's channel
     * id always names an existing channel. The two id strings must stay identical; for example,
     * "my_channel_id_0" + 111111 gives "my_channel_id_0111111". setOnlyAlertOnce keeps repeated
     * posts of the same notification silent, and tapping it opens NotifiSettingActivity100.
     */
    public static NotificationCompat.Builder get_notifi_refresh(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("my_channel_id_0" + Common.NOTIFI_REFRESH_ID, context.getString(R.string.ff2), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.ff3));
        // Configure the notification channel.
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        return new NotificationCompat.Builder(context, "my_channel_id_0" + NOTIFI_REFRESH_ID)
                .setWhen(0)
                .setSmallIcon(R.drawable.small_button_icon)
                .setGroup("Placeholder")
                .setContentTitle(context.getString(R.string.ff4))
                .setContentText(context.getString(R.string.ff5))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, NotifiSettingActivity100.class), PendingIntent.FLAG_IMMUTABLE))
                .setOnlyAlertOnce(true);
    }

    /**
     * Prefixes the app package, so "TrialService" is matched as
     * "jp.gartenia.android.ad_blocker.TrialService". Returns false when no running service matches
     * or the query throws.
     */
    public static boolean isServiceRunning(Context context, String className) {
        try {
            className = "jp.gartenia.android.ad_blocker." + className;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

            for (int i = 0; i < serviceList.size(); i++) {
                ActivityManager.RunningServiceInfo info = serviceList.get(i);

                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();

        }

        return false;
    }

    /**
     * Returns false unconditionally; callers take their trial branch only on true.
     */
    public static boolean isTrialTimeOut(Context context) {

        return false;

    }

}
