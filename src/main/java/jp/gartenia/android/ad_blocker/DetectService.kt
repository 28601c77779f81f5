/*
 * Polls usage events on the main thread once a second and drives AdStopService from them. detect
 * keeps the last app resumed within the past minute, and only a change from the remembered
 * frontPackage leads to any work. It stores that package, then sends START or STOP only when the
 * app's switch differs from vpn_enabled, so repeated ticks on the same app send nothing.
 */
package jp.gartenia.android.ad_blocker

import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Per-app mode (app_betsu). Every second it reads which app came to the front from the usage
 * events, stores it as current_package_name and, when it changes, switches blocking with that
 * app's switch (prefs "app", key = package name, as AppListActivity saves it).
 */
class DetectService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var preferences: SharedPreferences? = null
    private var frontPackage: String? = null
    private val detectRunnable = object : Runnable {
        override fun run() {
            try {
                detect()
            } catch (e: Exception) {
                e.stackTrace
            }
            // Rescheduled even after an exception, so one failed query does not end the polling.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(Common.NOTIFI_REFRESH_ID, Common.get_notifi_refresh(applicationContext).build())
        preferences = getSharedPreferences("app", MODE_PRIVATE)
        // Removing first keeps a repeated start from running two polling loops.
        handler.removeCallbacks(detectRunnable)
        handler.post(detectRunnable)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(detectRunnable)
        super.onDestroy()
    }

    private fun detect() {
        val usageStatsManager = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        // The last ACTIVITY_RESUMED in the window wins, e.g. resumes of A then B give B.
        val events = usageStatsManager.queryEvents(now - 60000, now + 1)
        val event = UsageEvents.Event()
        var newest: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                newest = event.packageName
            }
        }
        if (newest == null || newest == frontPackage) return
        frontPackage = newest
        val prefs = preferences!!
        prefs.edit().putString("current_package_name", newest).apply()

        // Apps that were never saved default to false, so bringing one to the front turns blocking
        // off if it is on.
        val blockThisApp = prefs.getBoolean(newest, false)
        if (blockThisApp != prefs.getBoolean("vpn_enabled", false)) {
            val intent = Intent(this@DetectService, AdStopService::class.java)
            intent.putExtra("COMMAND", if (blockThisApp) Command.START.ordinal else Command.STOP.ordinal)
            startForegroundService(intent)
        }
    }
}
