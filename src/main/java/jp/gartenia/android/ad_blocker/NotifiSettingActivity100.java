/*
 * Has no layout of its own: onCreate hands off to the channel settings screen and finishes at
 * once, so the user lands straight in the settings.
 */
package jp.gartenia.android.ad_blocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opened by the service notification (Common.get_notifi_refresh): it opens the system settings of
 * that notification's channel, so the user can hide it, and finishes.
 */
public class NotifiSettingActivity100 extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            // The channel id is the text prefix followed by the digits of NOTIFI_REFRESH_ID.
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "my_channel_id_0" + Common.NOTIFI_REFRESH_ID);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // finish runs whether or not the launch threw, so this activity never stays on screen.
        finish();
    }
}
