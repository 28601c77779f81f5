/*
 * A short-lived foreground service that turns ad blocking on and then stops itself. It first
 * promotes itself with Common's refresh notification. When the trial has timed out, it starts
 * TrialService unless that is already running; otherwise it may mark the stored package as enabled
 * and sends AdStopService a START command.
 */
package jp.gartenia.android.ad_blocker

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder

class StartService : Service() {

    private var preferences: SharedPreferences? = null

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The service is launched through startForegroundService, so it calls startForeground
        // before any other work.
        startForeground(Common.NOTIFI_REFRESH_ID, Common.get_notifi_refresh(applicationContext).build())

        preferences = getSharedPreferences("app", MODE_PRIVATE)
        if (Common.isTrialTimeOut(applicationContext)) {
            if (!Common.isServiceRunning(applicationContext, "TrialService")) {
                startForegroundService(Intent(applicationContext, TrialService::class.java))
            }
        } else {
            if (preferences!!.getBoolean("app_betsu", false)) {
                // If the key is missing, the name defaults to "test", so the flag is written under
                // that key.
                val current_package_name = preferences!!.getString("current_package_name", "test")
                val editor = preferences!!.edit()
                editor.putBoolean(current_package_name, true)
                editor.apply()
            }

            val adStopIntent = Intent(this@StartService, AdStopService::class.java)
            // The command travels as the enum's ordinal Int, so AdStopService must decode it
            // against the same Command ordering.
            adStopIntent.putExtra("COMMAND", Command.START.ordinal)
            startForegroundService(adStopIntent)

        }
        stopSelf()

        return START_NOT_STICKY
    }
}
