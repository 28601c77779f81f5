/*
 * Has no state: each start sends one NOTIFI intent, whose ordinal AdStopService decodes, and then
 * stops itself.
 */
package jp.gartenia.android.ad_blocker

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * One-shot relay, like StartService: it tells AdStopService to bring the notification panel in
 * line with notifi_pattern, then stops.
 */
class NotifiService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService has to call startForeground promptly.
        startForeground(Common.NOTIFI_REFRESH_ID, Common.get_notifi_refresh(applicationContext).build())

        val notifiIntent = Intent(this@NotifiService, AdStopService::class.java)
        // NOTIFI makes AdStopService only redraw or drop its panel, leaving the tunnel as it is.
        notifiIntent.putExtra("COMMAND", Command.NOTIFI.ordinal)
        startForegroundService(notifiIntent)

        stopSelf()
        return START_NOT_STICKY
    }
}
