/*
 * Each start builds the notice and shows it through startForeground. It then detaches the notice,
 * so it stays posted after stopSelf ends the service.
 */
package jp.gartenia.android.ad_blocker

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Started where Common.isTrialTimeOut says the trial is over. It posts a notification saying so,
 * whose tap opens AdsStopActivity with trial_limit=true, and stops, leaving the notification.
 */
class TrialService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val openIntent = Intent(this, AdsStopActivity::class.java)
        openIntent.putExtra("trial_limit", true)
        openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val notification = Common.get_notifi_refresh(applicationContext)
            .setContentTitle(getString(R.string.trial_end_title))
            .setContentText(getString(R.string.trial_end_text))
            .setContentIntent(PendingIntent.getActivity(this, 1, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
        startForeground(Common.NOTIFI_REFRESH_ID, notification)
        // DETACH leaves the notification in place when the service stops, where REMOVE would take
        // it down.
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
        return START_NOT_STICKY
    }
}
