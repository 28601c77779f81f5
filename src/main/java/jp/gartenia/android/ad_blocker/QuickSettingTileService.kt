/*
 * Keeps a Quick Settings tile in step with the "vpn_enabled" flag in the "app" preferences, and
 * turns a tap into a start or stop request. Lifecycle callbacks, onStartCommand and an
 * "ACTION_UPDATE_TILE" broadcast all read the flag and set the tile ACTIVE or INACTIVE. onClick
 * instead flips the tile at once and starts StartService or StopService, or starts TrialService
 * when Common reports the trial has timed out. The preferences field is assigned in onClick,
 * onStartCommand and refresh, but the receiver only reads it, so it depends on one of those having
 * run first.
 */
package jp.gartenia.android.ad_blocker

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

@TargetApi(Build.VERSION_CODES.N)
class QuickSettingTileService : TileService() {

    /**
     * If no other method has set preferences yet, the !! throws and the catch drops the update.
     */
    private val tileStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                // qsTile is null while the tile is not bound; requireNotNull then throws
                // IllegalArgumentException, which the catch absorbs, so nothing is updated.
                val tile = requireNotNull(qsTile) { "qsTile must not be null" }
                if (intent?.action == "ACTION_UPDATE_TILE") {
                    if (preferences!!.getBoolean("vpn_enabled", false)) {
                        tile.state = Tile.STATE_ACTIVE
                        tile.updateTile()
                    } else {
                        tile.state = Tile.STATE_INACTIVE
                        tile.updateTile()
                    }
                }

            } catch (e: Exception) {
                e.stackTrace
            }
        }
    }
    private var preferences: SharedPreferences? = null

    override fun onTileAdded() {
        refresh();
    }

    override fun onClick() {
        try {
            val tile = requireNotNull(qsTile) { "qsTile must not be null" }

            preferences = getSharedPreferences("app", MODE_PRIVATE)

            // Once the trial has timed out, the tap only makes sure TrialService is running and
            // leaves the tile state unchanged.
            if (Common.isTrialTimeOut(applicationContext)) {
                if (!Common.isServiceRunning(applicationContext, "TrialService")){
                    startForegroundService(Intent(applicationContext, TrialService::class.java))
                }
            } else {
                // The tile shows the target state before the service runs: with vpn_enabled false
                // it goes ACTIVE and StartService is launched. The flag itself is not written
                // here.
                if (!preferences!!.getBoolean("vpn_enabled", false)) {
                    tile.state = Tile.STATE_ACTIVE
                    tile.updateTile()
                    startForegroundService(Intent(this, StartService::class.java))
                } else {
                    tile.state = Tile.STATE_INACTIVE
                    tile.updateTile()
                    startForegroundService(Intent(this, StopService::class.java))
                }
            }
        } catch (e: Exception) {
            e.stackTrace
        }
    }

    override fun onTileRemoved() {
    }

    override fun onStartListening() {
        refresh();
    }

    override fun onStopListening() {
        refresh();
    }

    override fun onCreate() {
        super.onCreate()
        // Registered in onCreate and removed in onDestroy, so broadcasts are handled only while
        // this service instance exists.
        registerReceiver(tileStateReceiver, IntentFilter("ACTION_UPDATE_TILE"))
    }

    override fun onDestroy() {
        unregisterReceiver(tileStateReceiver)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null) {
            try {
                val tile = requireNotNull(qsTile) { "qsTile must not be null" }
                preferences = getSharedPreferences("app", MODE_PRIVATE)

                if (preferences!!.getBoolean("vpn_enabled", false)) {
                    tile.state = Tile.STATE_ACTIVE
                    tile.updateTile()
                } else {
                    tile.state = Tile.STATE_INACTIVE
                    tile.updateTile()
                }
            }catch (e:Exception){
                e.stackTrace
            }
        }
        return START_STICKY
    }

    /**
     * Shared by onTileAdded, onStartListening and onStopListening, so the tile is re-synced from
     * the stored flag whenever the system binds or unbinds it.
     */
    fun refresh() {
        try {
            val tile = requireNotNull(qsTile) { "qsTile must not be null" }
            preferences = getSharedPreferences("app", MODE_PRIVATE)

            if (preferences!!.getBoolean("vpn_enabled", false)) {
                tile.state = Tile.STATE_ACTIVE
                tile.updateTile()
            } else {
                tile.state = Tile.STATE_INACTIVE
                tile.updateTile()
            }
        }catch (e:Exception){
            e.stackTrace
        }
    }
}
