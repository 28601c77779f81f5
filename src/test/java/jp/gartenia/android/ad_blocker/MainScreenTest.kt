/*
 * Exercises AdsStopActivity, the main screen, through its rows, menu, dialogs and start-up paths
 * under Robolectric. Each test writes SharedPreferences "app" and launches through controller,
 * which builds the screen as the launcher does and runs the main looper. It then clicks views and
 * reads back preferences, texts, dialogs and the queues of started or stopped services and
 * activities. settled marks the first-open explanations as seen and empties the started-service
 * queue. services drains that queue, so each call returns only what was started since the previous
 * one.
 */
package jp.gartenia.android.ad_blocker

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.core.app.ApplicationProvider
import jp.gartenia.android.lib_mypermission.MP_PermissionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService
import standin.DnsServer
import java.nio.file.Paths
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app: MyApp = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("app", 0)
    /**
     * main.idle runs the work the screen posts to the main looper.
     */
    private val main = shadowOf(Looper.getMainLooper())

    @Before
    fun grantPermissions() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun clearServers() {
        System.clearProperty("ad_blocker.servers")
    }

    private fun controller(): ActivityController<AdsStopActivity> {
        val c = Robolectric.buildActivity(AdsStopActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        main.idle()
        return c
    }

    private fun launch(): AdsStopActivity = controller().get()

    /** Launches with the explanations already seen and the started services cleared. */
    private fun settled(vararg settings: Pair<String, Boolean>): AdsStopActivity {
        // With both flags set, the launch skips the VPN explanation and request that a first open
        // shows.
        val editor = prefs.edit().putBoolean("vpn_permission_disc", true).putBoolean("first_start_vpn", true)
        settings.forEach { editor.putBoolean(it.first, it.second) }
        editor.apply()
        return launch().also { shadowOf(app).clearStartedServices() }
    }

    /**
     * nextStartedService removes what it returns, so this drains the queue.
     */
    private fun services(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()
    private fun serviceNames() = services().map { it.component!!.className.substringAfterLast('.') }
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); main.idle() }
    private fun dialogClick(id: Int) { ShadowDialog.getLatestDialog().findViewById<View>(id).performClick(); main.idle() }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * This also consumes the entry it returns.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    private fun waitFor(condition: () -> Boolean) {
        // Waits up to 10 s, idling the main looper on each pass so posted results land.
        val end = System.nanoTime() + 10_000_000_000
        while (!condition() && System.nanoTime() < end) { main.idle(); Thread.sleep(20) }
        assertTrue(condition())
    }

    /**
     * Sets the usage-stats app op for this app, which the per-app row checks.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    @Test
    fun opensWithRowsBoundFromSettings() {
        prefs.edit().putBoolean("floating", true).apply()
        val activity = launch()
        // floating shows as a checked switch labelled te0013. With no flags set, a first-open
        // dialog is also showing.
        assertTrue(activity.findViewById<SwitchCompat>(R.id.onoff8).isChecked)
        assertEquals(app.getString(R.string.te0013), activity.findViewById<TextView>(R.id.floating_text).text)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun firstOpenWritesDefaultsCountsSelectedAppsAndAsksForTheVpnThroughTheExplanation() {
        // This marks the app as selected, which the screen counts as 1 in the selected-apps text.
        prefs.edit().putBoolean(app.packageName, true).apply()
        val activity = launch()
        // A first open writes these four flags as true and sets notifi_pattern to 1.
        assertTrue(prefs.getBoolean("sleep_to_off", false) && prefs.getBoolean("limit_browser", false) && prefs.getBoolean("isMigrated", false) && prefs.getBoolean("log_save", false))
        assertEquals(1, prefs.getInt("notifi_pattern", 0))
        val notifi = services().single { it.component!!.className == AdStopService::class.java.name }
        assertEquals(Command.NOTIFI.ordinal, notifi.getIntExtra("COMMAND", -1))
        // The count arrives after launch, so the test waits for the text.
        waitFor { text(activity, R.id.auto_switch_settings_text) == "1 " + app.getString(R.string.adb220) }
        assertEquals(1, prefs.getInt("selected_app", 0))

        // The explanation shows first and sets vpn_permission_disc at once. Its OK sets
        // first_start_vpn and opens the VPN consent prompt.
        val explanation = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(prefs.getBoolean("vpn_permission_disc", false))
        val ok = explanation.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
        // Its word shows on the dialog's white background.
        assertNotEquals(Color.WHITE, ok.currentTextColor)
        ok.performClick()
        main.idle()
        assertTrue(prefs.getBoolean("first_start_vpn", false))
        assertTrue(activity.isPromptShowing)
    }

    @Test
    fun reviewDialogShowsThreeHoursAfterFirstStart() {
        // 10_900_000 ms is just over three hours (10_800_000) ago, so the review dialog, the one
        // with a close view, opens and rate_zumi2 is set.
        prefs.edit().putLong("rate_time", System.currentTimeMillis() - 10_900_000).apply()
        settled()
        assertTrue(prefs.getBoolean("rate_zumi2", false))
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.close))
    }

    @Test
    fun missingOverlayPermissionHandsOverToThePermissionScreen() {
        // Without overlay permission the screen hands over to MP_PermissionActivity, passing the
        // overlay and notification flags and its own class name to return to, then finishes.
        ShadowSettings.setCanDrawOverlays(false)
        val activity = launch()
        val handover = started(activity)
        assertEquals(MP_PermissionActivity::class.java.name, handover.component!!.className)
        assertTrue(handover.getBooleanExtra("overlay", false) && handover.getBooleanExtra("notification", false))
        assertEquals(AdsStopActivity::class.java.name, handover.getStringExtra("class_name"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fabStartsAndStopsBlockingAndOnlyExplainsInPerAppMode() {
        var activity = settled()
        assertEquals(app.getString(R.string.adb105), text(activity, R.id.top_message_text))
        // In the stopped state the fab starts blocking through StartService.
        click(activity, R.id.fab)
        assertEquals(listOf("StartService"), serviceNames())

        activity = settled("vpn_enabled" to true)
        assertEquals(app.getString(R.string.adb14), text(activity, R.id.top_message_text))
        // In the running state the fab stops blocking through StopService.
        click(activity, R.id.fab)
        assertEquals(listOf("StopService"), serviceNames())

        // In per-app mode with the limit off, the fab starts nothing and shows an explanation
        // without dialog_button3.
        activity = settled("app_betsu" to true, "limit_browser" to false)
        click(activity, R.id.fab)
        assertEquals(emptyList<String>(), serviceNames())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_button3))
    }

    @Test
    fun perAppRowWithUsageAccessTurnsOnThroughTheExplanationAndOffAtOnce() {
        // With usage access allowed, the row goes through an explanation that dialog_button3
        // confirms.
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val activity = settled("limit_browser" to true)
        click(activity, R.id.layout1)
        dialogClick(R.id.dialog_button3)
        assertTrue(prefs.getBoolean("app_betsu", false) && activity.findViewById<SwitchCompat>(R.id.onoff1).isChecked)
        // Per-app mode and the browser limit exclude each other, so turning one on clears the
        // other.
        assertFalse(prefs.getBoolean("limit_browser", true) || activity.findViewById<SwitchCompat>(R.id.onoff10).isChecked)
        assertEquals(listOf("DetectService"), serviceNames())

        // Turning per-app mode off takes effect at once: DetectService stops and the panel
        // restarts through NotifiService.
        click(activity, R.id.layout1)
        assertFalse(prefs.getBoolean("app_betsu", true))
        assertEquals(app.getString(R.string.te0014), text(activity, R.id.power_text))
        assertEquals(listOf("NotifiService"), serviceNames())
        assertEquals(DetectService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun perAppRowWithoutUsageAccessAsksForItAndContinuesOnReturn() {
        // With usage access ignored, the row hands over with the usage flag, sets usage_mati and
        // finishes. On the next launch with access granted, usage_mati is cleared and the same
        // explanation appears.
        usageAccess(AppOpsManager.MODE_IGNORED)
        val activity = settled("limit_browser" to false)
        click(activity, R.id.layout1)
        val handover = started(activity)
        assertEquals(MP_PermissionActivity::class.java.name, handover.component!!.className)
        assertTrue(handover.getBooleanExtra("usage", false))
        assertTrue(activity.isFinishing && prefs.getBoolean("usage_mati", false))

        usageAccess(AppOpsManager.MODE_ALLOWED)
        launch()
        assertFalse(prefs.getBoolean("usage_mati", true))
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_button3))
    }

    @Test
    fun selectedAppsRowOpensTheAppList() {
        val activity = settled()
        // layout12 is the selected-apps row.
        click(activity, R.id.layout12)
        assertEquals(AppListActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun notificationPanelChoiceSetsPatternLabelAndRestartsThePanel() {
        val activity = settled()
        // select3 stores pattern 3, relabels the row te17, restarts the panel and closes the
        // dialog.
        click(activity, R.id.layout1_2)
        dialogClick(R.id.select3)
        assertEquals(3, prefs.getInt("notifi_pattern", 0))
        assertEquals(app.getString(R.string.te17), text(activity, R.id.notification_text_2))
        assertEquals(listOf("NotifiService"), serviceNames())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun messageAndSleepRowsToggleTheirSettings() {
        val activity = settled()
        // Each click flips its setting. message starts off and turns on as te0013. sleep_to_off
        // starts on from the first-open defaults and turns off as te0014.
        click(activity, R.id.layout5_2)
        click(activity, R.id.layout7)
        assertTrue(prefs.getBoolean("message", false))
        assertEquals(app.getString(R.string.te0013), text(activity, R.id.message_text_2))
        assertFalse(prefs.getBoolean("sleep_to_off", true))
        assertEquals(app.getString(R.string.te0014), text(activity, R.id.message_text_7))
    }

    @Test
    fun widgetAndQuickPanelRowsShowTheirExplanations() {
        val activity = settled()
        click(activity, R.id.layout2_3)
        // The widget explanation is a CustomDialog8 fragment. dialog_button2 closes it before the
        // quick panel row opens its own dialog.
        assertTrue(activity.supportFragmentManager.fragments.last() is AdsStopActivity.CustomDialog8)
        dialogClick(R.id.dialog_button2)
        click(activity, R.id.layout3_3)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.quick_img))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun browserLimitDialogListsBrowsersAndSwitchesTheLimitExclusiveOfPerAppMode() {
        // Any app that resolves an http VIEW intent counts as a browser. This one supplies the
        // label the dialog must list.
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.browser"; name = "Browse"; nonLocalizedLabel = "Example Browser"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser" }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser)
        val activity = settled("limit_browser" to false, "app_betsu" to true, "vpn_enabled" to true)
        click(activity, R.id.layout10)
        val listed = ArrayList<View>()
        // The dialog's list fills later, so the test waits until the label appears among its
        // views.
        waitFor { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(listed, "Example Browser", View.FIND_VIEWS_WITH_TEXT); listed.isNotEmpty() }

        // Confirming turns the limit on, clears per-app mode and stops DetectService. Because
        // vpn_enabled is true, the panel and then blocking restart.
        dialogClick(R.id.dialog_button3)
        assertTrue(prefs.getBoolean("limit_browser", false) && activity.findViewById<SwitchCompat>(R.id.onoff10).isChecked)
        assertFalse(prefs.getBoolean("app_betsu", true) || activity.findViewById<SwitchCompat>(R.id.onoff1).isChecked)
        assertEquals(listOf("NotifiService", "StartService"), serviceNames())
        assertEquals(DetectService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        click(activity, R.id.layout10)
        // On the second open, dialog_button2 turns the limit off and only blocking restarts.
        dialogClick(R.id.dialog_button2)
        assertFalse(prefs.getBoolean("limit_browser", true))
        assertEquals(app.getString(R.string.te0014), text(activity, R.id.message_text_10))
        assertEquals(listOf("StartService"), serviceNames())
    }

    @Test
    fun floatingRowShowsAndClosesTheFloatingButton() {
        val activity = settled()
        // The first click shows the button through FloatingService. The second sends close_anim to
        // close it.
        click(activity, R.id.layout8)
        assertTrue(prefs.getBoolean("floating", false))
        val shown = services().single()
        assertEquals(FloatingService::class.java.name, shown.component!!.className)
        assertFalse(shown.hasExtra("close_anim"))

        click(activity, R.id.layout8)
        assertFalse(prefs.getBoolean("floating", true))
        assertTrue(services().single().getBooleanExtra("close_anim", false))
    }

    @Test
    fun overlayRowTurnsLogsBackOnAndLogSwitchOffClosesTheOverlay() {
        val activity = settled("log_save" to false, "vpn_enabled" to true)
        // With log_save false, the total shows a dash.
        assertEquals("-", text(activity, R.id.block_text))
        // The overlay row turns log_save back on. Because vpn_enabled is true, blocking restarts
        // before OverlayBlockedService starts, and the empty total shows 0.
        click(activity, R.id.layout9)
        assertTrue(prefs.getBoolean("overlay_blocked", false) && prefs.getBoolean("log_save", false))
        assertEquals(listOf("StartService", "OverlayBlockedService"), serviceNames())
        assertEquals("0", text(activity, R.id.block_text))

        // Turning logs off also closes the overlay. OverlayBlockedService gets close_anim first,
        // then blocking restarts.
        click(activity, R.id.log_switch)
        assertFalse(prefs.getBoolean("log_save", true) || prefs.getBoolean("overlay_blocked", true))
        assertFalse(activity.findViewById<SwitchCompat>(R.id.onoff9).isChecked)
        val started = services()
        assertTrue(started[0].getBooleanExtra("close_anim", false))
        assertEquals(listOf("OverlayBlockedService", "StartService"), started.map { it.component!!.className.substringAfterLast('.') })
    }

    @Test
    fun logShowsTotalsOfTodayAndAllTimeWithDerivedTrafficAndDashesWhenOff() {
        // Today holds one block and the older row five, so the total is 6. Traffic is the count
        // times 44.1KB: 1 × 44.1 = 44.1KB and 6 × 44.1 = 264.6KB.
        MyDatabaseHelperNew.addBlockLog(app, "ads.example", 1)
        MyDatabaseHelperNew(app).writableDatabase.execSQL("INSERT INTO my_table_new (my_string, my_int1, my_int2, my_int3, my_int4) VALUES ('old.example', 0, 5, 5, 2)")
        val activity = settled()
        assertEquals("1", text(activity, R.id.today_block_text))
        assertEquals("6", text(activity, R.id.block_text))
        assertEquals("44.1KB", text(activity, R.id.today_traffic_text))
        assertEquals("264.6KB", text(activity, R.id.traffic_text))
        // The date shows the month and year in English short form.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)), text(activity, R.id.date_text))

        // With logging off, every figure shows a dash.
        click(activity, R.id.log_switch)
        for (id in intArrayOf(R.id.today_block_text, R.id.block_text, R.id.today_traffic_text, R.id.traffic_text)) assertEquals("-", text(activity, id))
    }

    @Test
    fun qaRowAndMenuItemOpenTheQaScreen() {
        val activity = settled()
        click(activity, R.id.layout20)
        assertEquals(QaA2Activity::class.java.name, started(activity).component!!.className)
        // The menu item opens the same screen as the row.
        shadowOf(activity).clickMenuItem(R.id.action_qa)
        assertEquals(QaA2Activity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun menuItemsOpenRefundShareContactLogPolicyAndUpdate() {
        val activity = settled()
        val menu = shadowOf(activity)
        // Refund goes through a confirming dialog before the mail intent, whose subject ends with
        // adb1250.
        menu.clickMenuItem(R.id.action_refund)
        dialogClick(R.id.dialog_button3)
        val refund = started(activity)
        assertEquals("mailto:", refund.dataString)
        assertTrue(refund.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(app.getString(R.string.adb1250)))

        menu.clickMenuItem(R.id.action_share)
        val share = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Share wraps a text intent in a chooser. The text ends with the app's own package id.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=" + app.packageName))

        menu.clickMenuItem(R.id.action_contact)
        assertEquals(app.getString(R.string.app), started(activity).getStringExtra(Intent.EXTRA_SUBJECT))
        menu.clickMenuItem(R.id.action_log)
        assertEquals(AppListBlockLogActivity::class.java.name, started(activity).component!!.className)
        menu.clickMenuItem(R.id.action_policy)
        assertEquals(PrivacyActivityNew::class.java.name, started(activity).component!!.className)
        menu.clickMenuItem(R.id.action_update)
        // The update item shows an alert with the message u2.
        assertEquals(app.getString(R.string.u2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun contactMailFallsBackToAnyMailAppWhenTheDefaultOneIsMissing() {
        val mailer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.mail"; name = "Compose" } }
        // Only this mail app resolves the mailto intent. With checkActivities on, starting an
        // intent nothing resolves throws, so the screen must fall back to a SENDTO intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailer)
        shadowOf(app).checkActivities(true)
        val activity = settled()
        shadowOf(activity).clickMenuItem(R.id.action_contact)
        assertEquals(Intent.ACTION_SENDTO, started(activity).action)
    }

    @Test
    fun resumeStoresTheAnsweringServerAsBest() {
        // Every one of the 18 slots filled, so no empty entry falls back to whatever answers on localhost.
        System.setProperty("ad_blocker.servers", "127.0.0.3" + ",127.0.0.9".repeat(17))
        DnsServer("127.0.0.3", 53, Paths.get("stubs/dns/blocklist.txt"), Paths.get("stubs/dns/hosts")).use {
            it.start()
            settled()
            waitFor { prefs.getString("best_server", null) == "127.0.0.3" }
        }
        // The other best_server slots are stored empty because no other server answered.
        assertEquals("", prefs.getString("best_server2", null))
        assertEquals("", prefs.getString("best_server4", null))
    }

    @Test
    fun cancelledInAppUpdateClosesTheScreen() {
        val activity = settled()
        // RESULT_OK keeps the screen open. Cancelling the immediate update finishes it.
        shadowOf(activity).callOnActivityResult(AdsStopActivity.REQUEST_CODE_IMMEDIATE_UPDATE, Activity.RESULT_OK, null)
        assertFalse(activity.isFinishing)
        shadowOf(activity).callOnActivityResult(AdsStopActivity.REQUEST_CODE_IMMEDIATE_UPDATE, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun installedTrialAppBlocksTheScreenUntilItIsUninstalled() {
        // While this package is installed, the screen shows adb306 and starts no service.
        val trial = "jp.gartenia.android.trial2_ad_blocker"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = trial })
        prefs.edit().putBoolean("vpn_permission_disc", true).putBoolean("first_start_vpn", true).apply()
        val c = controller()
        val first = c.get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.adb306), shadowOf(dialog).message)
        assertEquals(emptyList<String>(), serviceNames())

        // The check repeats while the looper runs. After 600 ms the dialog still shows. Once the
        // package is gone the next check closes it and recreates the screen, which then starts
        // AdStopService.
        main.idleFor(Duration.ofMillis(600))
        assertTrue(dialog.isShowing)
        shadowOf(app.packageManager).removePackage(trial)
        main.idleFor(Duration.ofMillis(600))
        assertFalse(dialog.isShowing)
        assertNotSame(first, c.get())
        assertTrue(serviceNames().contains("AdStopService"))
    }

    @Test
    fun exceptionCheckRestartsBlockingAndFinishes() {
        // exception_check makes the launch send START, clear the flag and finish.
        prefs.edit().putBoolean("exception_check", true).apply()
        val activity = launch()
        assertEquals(Command.START.ordinal, services().single().getIntExtra("COMMAND", -1))
        assertFalse(prefs.getBoolean("exception_check", true))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clickActionOpensTheStorePageAndFinishes() {
        val c = controller()
        // A new intent with click_action opens that package's store page and finishes the screen.
        c.pause().newIntent(Intent().putExtra("click_action", "org.example.app")).resume()
        assertEquals("market://details?id=org.example.app", started(c.get()).dataString)
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun oldDatabaseIsMigratedOnResumeAndItsRowsAreShown() {
        // The old database is created before launch. mkdirs makes sure the databases directory
        // exists first.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(MyDatabaseHelperNew.OLD_DATABASE_NAME).apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE my_table (id INTEGER PRIMARY KEY, my_string TEXT, my_int1 INTEGER, my_int2 INTEGER, my_int3 INTEGER, my_int4 INTEGER)")
            it.execSQL("INSERT INTO my_table (my_string, my_int1, my_int2, my_int3, my_int4) VALUES ('ads.example', 0, 3, 3, 7)")
        }
        val activity = settled("floating" to false)
        // Migration completes after resume, so the test waits for the flag.
        waitFor { prefs.getBoolean("isMigrated", false) }
        assertEquals(3, MyDatabaseHelperNew(app).totalInt3)
        // One second of looper time lets the screen refresh its total to 3.
        main.idleFor(Duration.ofMillis(1000))
        assertEquals("3", text(activity, R.id.block_text))
    }
}
