/*
 * Checks the block-log database helper and the screens built on it: AppListBlockLogActivity,
 * AppListActivity and the two web pages. Rows come from MyDatabaseHelperNew.addBlockLog or raw
 * SQL, and the screens are built with Robolectric. Lists are filled by a background load, so
 * loaded polls until a new adapter is attached and row then inflates one row from it.
 * Pull-to-refresh calls the SwipeRefreshLayout listener directly. Installs are faked in the shadow
 * package manager, so the app list always sees the same browser, search and other entries.
 */
package jp.gartenia.android.ad_blocker

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DataAndScreensTest {
    private val app: MyApp = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("app", 0)
    /**
     * This package name is what puts an app into the list's own section with the adb222 header.
     */
    private val SEARCH = "com.google.android.googlequicksearchbox"

    @Test
    fun blockLogListsNewestFirstWithRepeatCountAndPullToRefreshReloads() {
        prefs.edit().putBoolean("isMigrated", true).apply()
        // Consecutive entries for the same name extend one row, so these three become a single row
        // counted 3.
        repeat(3) { MyDatabaseHelperNew.addBlockLog(app, "ads.example", it) }
        MyDatabaseHelperNew.addBlockLog(app, "track.example", 9)
        val activity = Robolectric.buildActivity(AppListBlockLogActivity::class.java).setup().get()
        val list = loaded(activity.findViewById(R.id.listView), null)
        assertEquals(2, list.adapter.count)
        assertEquals("track.example", row(list, 0).findViewById<TextView>(R.id.text10).text)
        // A row with a single block hides its count.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.text30).visibility)
        // The date text ends with a time in the form HH:mm:ss.
        assertTrue(row(list, 0).findViewById<TextView>(R.id.text20).text.matches(Regex(".+ \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("ads.example", row(list, 1).findViewById<TextView>(R.id.text10).text)
        assertEquals(app.getString(R.string.adb205, "3"), row(list, 1).findViewById<TextView>(R.id.text30).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_log).visibility)

        // The newest row is track.example, so this starts a new ads.example row, which must come
        // first after the reload.
        MyDatabaseHelperNew.addBlockLog(app, "ads.example", 10)
        pullToRefresh(activity.findViewById(R.id.pullToRefresh))
        // Passing the current adapter makes loaded wait for a different one, which proves the
        // refresh reloaded the list.
        assertEquals("ads.example", row(loaded(list, list.adapter), 0).findViewById<TextView>(R.id.text10).text)
    }

    @Test
    fun blockLogShowsItsEmptyStateWithNoRowsOrBeforeMigration() {
        prefs.edit().putBoolean("isMigrated", true).apply()
        var activity = Robolectric.buildActivity(AppListBlockLogActivity::class.java).setup().get()
        assertEquals(0, loaded(activity.findViewById(R.id.listView), null).adapter.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_log).visibility)

        MyDatabaseHelperNew.addBlockLog(app, "ads.example", 1)
        // Before migration the screen shows its empty state even though a row exists.
        prefs.edit().putBoolean("isMigrated", false).apply()
        activity = Robolectric.buildActivity(AppListBlockLogActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_log).visibility)
    }

    @Test
    fun todaysTotalLeavesOutBlocksBeforeMidnight() {
        MyDatabaseHelperNew.addBlockLog(app, "ads.example", 1)
        MyDatabaseHelperNew.addBlockLog(app, "ads.example", 2)
        // my_int1 gets a time one day (86_400_000 ms) earlier and my_int3 gets 5. The total is 1 +
        // 1 + 5 = 7, and only the two fresh rows make up today's 2.
        MyDatabaseHelperNew(app).writableDatabase.execSQL(
            "INSERT INTO my_table_new (my_string, my_int1, my_int2, my_int3, my_int4) VALUES ('old.example', ?, 5, 5, 3)",
            arrayOf(System.currentTimeMillis() - 86_400_000L))
        val helper = MyDatabaseHelperNew(app)
        assertEquals(2, helper.totalInt3ForToday)
        assertEquals(7, helper.totalInt3)
    }

    @Test
    fun migrationCopiesTheOldRowsAndSetsTheFlag() {
        val helper = MyDatabaseHelperNew(app)
        // With no old database the migration copies nothing but still sets isMigrated.
        helper.migrateDataFromOldDatabase(app)
        assertTrue(prefs.getBoolean("isMigrated", false))
        assertEquals(0, helper.dataCount)

        // Clearing the flag lets the second call be seen setting it again.
        prefs.edit().clear().apply()
        val old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(MyDatabaseHelperNew.OLD_DATABASE_NAME), null)
        old.execSQL("CREATE TABLE my_table (id INTEGER PRIMARY KEY AUTOINCREMENT, my_string TEXT, my_int1 INTEGER, my_int2 INTEGER, my_int3 INTEGER, my_int4 INTEGER)")
        old.execSQL("INSERT INTO my_table (my_string, my_int1, my_int2, my_int3, my_int4) VALUES ('ads.example', 1, 2, 2, 7), ('track.example', 2, 1, 1, 8)")
        old.close()
        helper.migrateDataFromOldDatabase(app)
        assertTrue(prefs.getBoolean("isMigrated", false))
        assertEquals(2, helper.dataCount)
        // 3 is the my_int3 values of the two old rows, 2 + 1.
        assertEquals(3, helper.totalInt3)
        // The newest old row stays the newest, so a repeat of it extends that row.
        MyDatabaseHelperNew.addBlockLog(app, "track.example", 9)
        assertEquals(2, helper.dataCount)
    }

    @Test
    fun appListGroupsBrowsersSearchAppAndOthersAndSavesATappedSwitch() {
        installApps()
        val activity = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        val list = loaded(activity.findViewById(R.id.listView), null)
        // Section headers carry section_header_title and app rows carry only text10, so this reads
        // one label per row, in list order.
        val labels = (0 until list.adapter.count).map { row(list, it).findViewById<TextView>(R.id.section_header_title)?.text ?: row(list, it).findViewById<TextView>(R.id.text10).text }
        assertEquals(listOf(app.getString(R.string.adb213), "Browser", app.getString(R.string.adb222), "Search", app.getString(R.string.adb214), app.getString(R.string.app), "Game"), labels.map { it.toString() })
        // The list writes false for an app that has not been chosen, because the default of true
        // would otherwise come back.
        assertFalse(prefs.getBoolean("com.example.browser", true))

        // Row 1 is the Browser row. Its set view toggles the saved switch.
        row(list, 1).findViewById<View>(R.id.set).performClick()
        assertTrue(prefs.getBoolean("com.example.browser", false))
        pullToRefresh(activity.findViewById(R.id.pullToRefresh))
        val reloaded = loaded(list, list.adapter)
        assertTrue(row(reloaded, 1).findViewById<SwitchCompat>(R.id.image_mute).isChecked)
        // selected_app counts the chosen apps.
        assertEquals(1, prefs.getInt("selected_app", 0))
    }

    @Test
    fun allAppsSwitchSetsEveryRowAndRestartsBlocking() {
        installApps()
        prefs.edit().putBoolean("vpn_enabled", true).apply()
        val activity = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        val list = loaded(activity.findViewById(R.id.listView), null)
        // The all-apps control switches on every installed app, this one included, for a count of
        // 4. Because vpn_enabled is true, blocking restarts through StartService.
        activity.findViewById<View>(R.id.checkBox3).performClick()
        assertTrue(activity.findViewById<SwitchCompat>(R.id.checkBox1).isChecked)
        for (p in listOf("com.example.browser", SEARCH, "com.example.game", app.packageName)) assertTrue(p, prefs.getBoolean(p, false))
        assertEquals(4, prefs.getInt("selected_app", 0))
        assertTrue(row(list, 1).findViewById<SwitchCompat>(R.id.image_mute).isChecked)
        assertEquals(StartService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun privacyAndQaPagesLoadInTheWebViewAndTheBackArrowFinishes() {
        for ((screen, url) in listOf(PrivacyActivityNew::class.java to "https://app-vendor.example/privacy.php",
            QaA2Activity::class.java to "https://app-vendor.example/qa.php")) {
            // Each page loads into the WebView on create. The back arrow finishes the screen once
            // the looper runs what the click posted.
            val activity: Activity = Robolectric.buildActivity(screen).setup().get()
            assertEquals(url, shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            activity.findViewById<ImageButton>(R.id.arrow_back).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
        }
    }

    private fun installApps() {
        // Only the browser gets an http VIEW filter, which is what places it in the browser
        // section.
        installApp("com.example.browser", "Browser", IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http")
        })
        installApp(SEARCH, "Search")
        installApp("com.example.game", "Game")
    }

    /**
     * Registers the package, a launcher activity named pkg.Main and any extra filters, so the app
     * turns up in launcher queries with its label.
     */
    private fun installApp(pkg: String, label: String, vararg filters: IntentFilter) {
        val pm = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; name = activity.className; applicationInfo = appInfo; nonLocalizedLabel = label })
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        filters.forEach { pm.addIntentFilterForActivity(activity, it) }
    }

    /**
     * The listener is read from the private mListener field and called directly, as a finished
     * swipe would call it.
     */
    private fun pullToRefresh(refresh: SwipeRefreshLayout) =
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()

    /** Waits for the screen's background load to post an adapter other than [old]. */
    private fun loaded(list: ListView, old: Any?): ListView {
        val end = System.nanoTime() + 5_000_000_000
        // The main looper is idled after each sleep so a posted adapter gets attached. The wait
        // lasts at most 5 s.
        while ((list.adapter == null || list.adapter === old) && System.nanoTime() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(list.adapter != null && list.adapter !== old)
        return list
    }

    /**
     * With no recycled view, getView inflates a fresh row each time.
     */
    private fun row(list: ListView, position: Int): View = list.adapter.getView(position, null, list)
}
