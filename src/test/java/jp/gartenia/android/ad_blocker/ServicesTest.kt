/*
 * Drives the blocker's services under Robolectric and checks what each one hands on: the
 * started-service intents, the tile state, the shield images, the shown counts, the saved drag
 * positions and the notifications. Every test shares the application context, its "app" preference
 * file and the main looper's shadow. So a test first sets the preferences it needs, then reads the
 * next service or activity that the shadow application recorded. Delayed work runs only when the
 * looper is idled for a span, so most checks follow an idle call. The drag helper sends a down, a
 * move and an up, so one helper covers both taps and drags.
 */
package jp.gartenia.android.ad_blocker

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * The generic getter casts to MyApp, so each test runs against the app's own Application
     * class.
     */
    private val app: MyApp = ApplicationProvider.getApplicationContext()
    /**
     * Mode 0 is MODE_PRIVATE. The services under test read and write flags such as vpn_enabled,
     * and the saved positions, in this same file.
     */
    private val prefs = app.getSharedPreferences("app", 0)
    /**
     * Work posted or delayed on the main thread runs only when a test calls idle or idleFor on
     * this shadow.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun tileTapTogglesBlockingAndTheTileFollowsVpnEnabled() {
        // Android 14 checks export flags for apps that target it; this app targets 33, so the
        // tile registers its receiver of the app's own broadcast as it is.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
        // The property is set only around service creation and is cleared in finally, so even a
        // failed build leaves no export-flag checking for later tests.
        val tile = try {
            Robolectric.buildService(QuickSettingTileService::class.java).create().get()
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags")
        }
        // With vpn_enabled absent, blocking counts as off. A tap must therefore start StartService
        // and show the tile active at once, before any broadcast arrives.
        tile.onClick()
        assertEquals(StartService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        prefs.edit().putBoolean("vpn_enabled", true).apply()
        // Once vpn_enabled is true, the same tap goes the other way and gives StopService and an
        // inactive tile.
        tile.onClick()
        assertEquals(StopService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // The broadcast makes the tile reread vpn_enabled, which is still true, so the tile flips
        // back to active. The idle is needed because the receiver runs on the main looper.
        app.sendBroadcast(Intent("ACTION_UPDATE_TILE"))
        looper.idle()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        prefs.edit().putBoolean("vpn_enabled", false).apply()
        // onStartListening rereads the flag too, so clearing the flag shows the tile inactive
        // without a broadcast.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun relaysSendTheirCommandToAdStopServiceAndMarkTheCurrentAppInPerAppMode() {
        // app_betsu turns on the per-app mode. current_package_name names the app whose flag the
        // relays write.
        prefs.edit().putBoolean("app_betsu", true).putString("current_package_name", "com.example.game").apply()
        // Each relay is paired with the Command it must forward. The check compares ordinals
        // because the COMMAND extra carries the enum as an Int.
        for ((relay, command) in listOf(StartService::class.java to Command.START, StopService::class.java to Command.STOP, NotifiService::class.java to Command.NOTIFI)) {
            val service: Service = Robolectric.buildService(relay).create().startCommand(0, 1).get()
            val sent = shadowOf(app).nextStartedService
            assertEquals(AdStopService::class.java.name, sent.component!!.className)
            assertEquals(command.ordinal, sent.getIntExtra("COMMAND", -1))
            assertTrue(shadowOf(service).isStoppedBySelf)
            // NOTIFI leaves the package flag alone. For the others, the default passed is the
            // opposite of the expected value, so a relay that wrote nothing fails: START must
            // leave true and STOP must leave false.
            if (command != Command.NOTIFI) assertEquals(command == Command.START, prefs.getBoolean("com.example.game", command != Command.START))
        }
    }

    @Test
    fun floatingShieldTapTogglesBlockingDragSavesTheClampedPositionAndCloseStops() {
        val controller = Robolectric.buildService(FloatingService::class.java).create().startCommand(0, 1)
        // The 300 ms idle lets the service's delayed main-looper work run before the view is
        // checked.
        looper.idleFor(Duration.ofMillis(300))
        val service = controller.get()
        val view = service.overlayView
        assertTrue(view.isAttachedToWindow)
        assertEquals(View.VISIBLE, service.animButton.visibility)
        // With blocking off, the plain shield drawable is shown. createdFromResId names the
        // resource that the drawable was loaded from.
        assertEquals(R.drawable.shield_with_background, shadowOf(view.findViewById<ImageView>(R.id.img1).drawable).createdFromResId)
        // A 5 px move stays under the 20 px tap limit, so it counts as a tap and, with blocking
        // off, starts StartService.
        drag(view, 5f, 5f)
        assertEquals(StartService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        prefs.edit().putBoolean("vpn_enabled", true).apply()
        // update_img makes the service reread vpn_enabled and swap to the second shield drawable.
        service.onStartCommand(Intent().putExtra("update_img", true), 0, 2)
        assertEquals(R.drawable.shield_with_background2, shadowOf(view.findViewById<ImageView>(R.id.img1).drawable).createdFromResId)
        drag(view, 0f, 0f)
        assertEquals(StopService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // dx of 5000 runs far off screen, so the saved x is expected to be clamped to half the
        // display width. dy of -30 is stored as it is. A drag starts no service.
        drag(view, 5000f, -30f)
        assertEquals(app.resources.displayMetrics.widthPixels / 2, prefs.getInt("params_x", 0))
        assertEquals(-30, prefs.getInt("params_y", 0))
        assertNull(shadowOf(app).nextStartedService)

        // close_anim does not stop the service at once. stopSelf is seen only after 250 ms of
        // looper time.
        service.onStartCommand(Intent().putExtra("close_anim", true), 0, 3)
        assertFalse(shadowOf(service).isStoppedBySelf)
        looper.idleFor(Duration.ofMillis(250))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun overlayShowsTodaysCountTapOpensTheLogAndDragSavesItsPosition() {
        // vpn_enabled keeps the overlay running, as the next test shows. Two block logs are then
        // written for it to count.
        prefs.edit().putBoolean("vpn_enabled", true).putBoolean("isMigrated", true).apply()
        repeat(2) { MyDatabaseHelperNew.addBlockLog(app, "ads.example", it) }
        val service = Robolectric.buildService(OverlayBlockedService::class.java).create().startCommand(0, 1).get()
        looper.idleFor(Duration.ofMillis(300))
        val count = service.overlayView.findViewById<TextView>(R.id.count_text)
        assertEquals("2", count.text)

        MyDatabaseHelperNew.addBlockLog(app, "track.example", 3)
        // update_count makes the overlay recount, and the idle lets that refresh finish, so three
        // logs show as "3".
        service.onStartCommand(Intent().putExtra("update_count", true), 0, 2)
        looper.idle()
        assertEquals("3", count.text)

        // A 2 px tap opens AppListBlockLogActivity. The larger drag below saves x as -40 and y
        // clamped to minus half the display height.
        drag(service.overlayView, 2f, 2f)
        assertEquals(AppListBlockLogActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        drag(service.overlayView, -40f, -5000f)
        assertEquals(-40, prefs.getInt("overlay_params_x", 0))
        assertEquals(-app.resources.displayMetrics.heightPixels / 2, prefs.getInt("overlay_params_y", 0))
    }

    @Test
    fun overlayStopsAtOnceWhileBlockingIsOff() {
        // No preferences are set, so blocking is off. The service stops itself during start and
        // never builds its overlay view.
        val service = Robolectric.buildService(OverlayBlockedService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(service.overlayView)
    }

    @Test
    fun detectServiceSwitchesBlockingWithTheAppInFront() {
        // Per-app mode is on, with one package marked on and one marked off. Usage events decide
        // which of them is in front.
        prefs.edit().putBoolean("app_betsu", true).putBoolean("com.example.on", true).putBoolean("com.example.off", false).apply()
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        usage.addEvent("com.example.on", now - 2000, UsageEvents.Event.ACTIVITY_RESUMED)
        Robolectric.buildService(DetectService::class.java).create().startCommand(0, 1)
        // The first poll sees com.example.on in front while blocking is off, so START goes out and
        // the package is saved as current.
        looper.idle()
        var sent = shadowOf(app).nextStartedService
        assertEquals(AdStopService::class.java.name, sent.component!!.className)
        assertEquals(Command.START.ordinal, sent.getIntExtra("COMMAND", -1))
        assertEquals("com.example.on", prefs.getString("current_package_name", null))

        prefs.edit().putBoolean("vpn_enabled", true).apply()
        usage.addEvent("com.example.off", now - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        // Blocking is now on, and com.example.off resumed later. The next poll within 1000 ms
        // therefore sends STOP and saves that package.
        looper.idleFor(Duration.ofMillis(1000))
        sent = shadowOf(app).nextStartedService
        assertEquals(Command.STOP.ordinal, sent.getIntExtra("COMMAND", -1))
        assertEquals("com.example.off", prefs.getString("current_package_name", null))
    }

    @Test
    fun serviceNotificationOpensItsChannelSettings() {
        // Building the notification also creates its channel under the CHANNEL id, named by the
        // ff2 string.
        val notification = Common.get_notifi_refresh(app).build()
        assertEquals(app.getString(R.string.ff2), app.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL).name)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotifiSettingActivity100::class.java.name, opened.component!!.className)

        // The activity opened by the notification forwards to the system's channel settings for
        // this app and channel, then finishes itself.
        val activity = Robolectric.buildActivity(NotifiSettingActivity100::class.java, opened).setup().get()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun trialServiceLeavesANotificationThatOpensTheMainScreenWithTrialLimit() {
        // TrialService posts its notification under NOTIFI_REFRESH_ID and stops itself in the same
        // start. The notification's intent opens the main screen with trial_limit set.
        val service = Robolectric.buildService(TrialService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Common.NOTIFI_REFRESH_ID)
        assertEquals(app.getString(R.string.trial_end_title), shadowOf(notification).contentTitle)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(AdsStopActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("trial_limit", false))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun commonFindsRunningServicesAndTheHomeApp() {
        // Only TrialService is listed as running, so a lookup by the simple class name finds it
        // and DetectService is not found.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, TrialService::class.java)
        }))
        assertTrue(Common.isServiceRunning(app, "TrialService"))
        assertFalse(Common.isServiceRunning(app, "DetectService"))

        // With no home activity registered, the lookup returns "test". Once an activity that
        // answers MAIN with HOME and DEFAULT is added, its package is returned.
        assertEquals("test", Common.get_home_app_package_name(app))
        val home = ComponentName("com.example.home", "com.example.home.Home")
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        assertEquals("com.example.home", Common.get_home_app_package_name(app))
    }

    /** A touch from (100, 100) that lifts [dx], [dy] away; under 20 px it is a tap. */
    private fun drag(view: View, dx: Float, dy: Float) {
        // All three events share the down time t. Event times step by 10 ms so that the move and
        // the up follow the down in order.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0))
    }

    private companion object {
        /**
         * The channel id the service notification is expected to use. Both the channel lookup and
         * the settings extra are checked against it.
         */
        const val CHANNEL = "my_channel_id_0111111"
    }
}
