/*
 * Checks the permission walkthrough, MP_PermissionActivity, and its helpers. The tests cover which
 * step rows it shows and highlights, which settings screen each row opens, and how
 * MP_PermissionAutobackService brings the screen back once a grant appears. Each test opens the
 * screen with step extras plus class_name, which names the activity to continue to, and then
 * drains the shadow application's queues of started activities and services. Grants are faked
 * through ShadowSettings, the AppOps shadow and granted runtime permissions. A pause followed by a
 * resume stands in for coming back from a settings screen.
 */
package jp.gartenia.android.lib_mypermission

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import jp.gartenia.android.ad_blocker.AdsStopActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The package given as the accessibility helper that the access step checks for.
     */
    private val helper = "com.example.helper"

    @Before
    fun resetStatics() {
        // Statics outlive a test in the shared sandbox, while the fake clock starts over.
        MP_PermissionActivity.lastLaunchTime = 0
        MP_Common.overlay_on = false
    }

    /**
     * generateSequence stops at the first null, so this drains every recorded activity and leaves
     * the queue empty for the next check.
     */
    private fun activities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    private fun services() = generateSequence { shadowOf(app).nextStartedService }.toList()
    private fun MP_PermissionActivity.view(id: Int) = findViewById<View>(id)
    private fun MP_PermissionActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each step name becomes a boolean extra. The extra lambda can add more steps or the access
     * fields before the activity goes through setup.
     */
    private fun open(step: String, extra: Intent.() -> Unit = {}): ActivityController<MP_PermissionActivity> {
        val intent = Intent(app, MP_PermissionActivity::class.java).putExtra(step, true)
            .putExtra("class_name", AdsStopActivity::class.java.name).apply(extra)
        return Robolectric.buildActivity(MP_PermissionActivity::class.java, intent).setup()
    }

    /**
     * Sets the usage-stats app op for this uid and package, which is the state that
     * isUsageStatsAllowed is checked against.
     */
    private fun usageMode(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    @Test
    fun mainScreenWithoutOverlayGoesThroughTheStepsAndBack() {
        ShadowSettings.setCanDrawOverlays(false)
        // Overlay is not granted, so the main screen hands over to the permission screen. The idle
        // lets that hand-over run.
        Robolectric.buildActivity(AdsStopActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val handOver = activities().single { it.component?.className == MP_PermissionActivity::class.java.name }
        val screen = Robolectric.buildActivity(MP_PermissionActivity::class.java, handOver).setup()
        val a = screen.get()
        assertEquals(View.VISIBLE, a.view(R.id.anim1).visibility)
        assertEquals(View.INVISIBLE, a.view(R.id.anim10).visibility)
        // Shown rows are numbered in order, with overlay first and notification second. Every
        // other row is gone.
        assertEquals("1", a.text(R.id.text1))
        assertEquals("2", a.text(R.id.text10))
        for (row in intArrayOf(R.id.ripple2, R.id.ripple3, R.id.ripple4, R.id.ripple6, R.id.ripple7, R.id.ripple8, R.id.ripple9))
            assertEquals(View.GONE, a.view(row).visibility)

        a.view(R.id.ripple1).performClick()
        val settings = activities().single()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Opening the overlay settings also starts the watcher service with overlay set true.
        val watch = services().single()
        assertTrue(watch.getBooleanExtra("overlay", false))

        val service = Robolectric.buildService(MP_PermissionAutobackService::class.java, watch).create().startCommand(0, 1).get()
        // While the grant is missing, the watcher launches nothing. After canDrawOverlays turns
        // true, the next half second brings the screen back reordered to front, and the watcher
        // stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(activities().isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val back = activities().single()
        assertEquals(MP_PermissionActivity::class.java.name, back.component?.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Back in front, the highlight moves to the next missing step; with none left, the main screen opens.
        screen.pause().resume()
        assertEquals(View.VISIBLE, a.view(R.id.anim10).visibility)
        assertEquals(View.INVISIBLE, a.view(R.id.anim1).visibility)
        // Granting POST_NOTIFICATIONS leaves no step missing, so the next resume opens the
        // class_name activity and finishes the screen.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.pause().resume()
        assertEquals(AdsStopActivity::class.java.name, activities().single().component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun overlayGrantSeenByTheOpWatcherSkipsTheStepFor20SecondsOnly() {
        ShadowSettings.setCanDrawOverlays(false)
        val screen = open("overlay") { putExtra("notification", true) }
        val a = screen.get()
        a.view(R.id.ripple1).performClick()
        // The op reports overlay as allowed while canDrawOverlays stays false. This lag is what
        // the op watcher covers.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        screen.pause().resume() // canDrawOverlays still lags behind the op
        // The overlay step counts as done, so the highlight moves to notification and row 1 is
        // disabled.
        assertEquals(View.VISIBLE, a.view(R.id.anim10).visibility)
        assertFalse(a.view(R.id.ripple1).isEnabled)

        // Moving overlay_on_time back by just over 20 s expires that skip. Row 1 is highlighted
        // and enabled again, and row 10 waits.
        MP_Common.overlay_on_time -= 20_001 // 20 s pass
        screen.pause().resume()
        assertEquals(View.VISIBLE, a.view(R.id.anim1).visibility)
        assertTrue(a.view(R.id.ripple1).isEnabled)
        assertFalse(a.view(R.id.ripple10).isEnabled)
    }

    @Test
    fun usageStepOpensUsageAccessSettingsAndFollowsTheAppOp() {
        usageMode(AppOpsManager.MODE_IGNORED)
        // Usage is the only step requested, so it is shown as step 1.
        val a = open("usage").get()
        assertEquals(View.VISIBLE, a.view(R.id.anim2).visibility)
        assertEquals("1", a.text(R.id.text2))
        a.view(R.id.ripple2).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, activities().single().action)
        // Opening usage access starts the watcher with usage set true. Only the app op, not a
        // runtime permission, changes isUsageStatsAllowed.
        assertTrue(services().single().getBooleanExtra("usage", false))
        assertFalse(MP_Common.isUsageStatsAllowed(app))
        usageMode(AppOpsManager.MODE_ALLOWED)
        assertTrue(MP_Common.isUsageStatsAllowed(app))
    }

    @Test
    fun notificationStepAsksOnceThenOpensAppDetails() {
        val a = open("notification").get()
        // The first tap asks for POST_NOTIFICATIONS under code 103. Robolectric also records the
        // ask as an ACTION_REQUEST_PERMISSIONS activity.
        a.view(R.id.ripple10).performClick()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(103, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, activities().single().action)

        // A denied answer sets notification_syokaizumi in the "mp" preferences. After that, a tap
        // opens this app's details page instead of asking again.
        a.onRequestPermissionsResult(103, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(app.getSharedPreferences("mp", 0).getBoolean("notification_syokaizumi", false))
        a.view(R.id.ripple10).performClick()
        val details = activities().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)
    }

    @Test
    fun accessStepAsksInItsDialogAndOnlyOkOpensAccessibilitySettings() {
        val a = open("access") { putExtra("access_package", helper).putExtra("access_desc_dialog", "why") }.get()
        // The access row first shows a dialog holding the access_desc_dialog text. Cancel closes
        // it and launches nothing.
        a.view(R.id.ripple4).performClick()
        val cancelled = ShadowDialog.getLatestDialog()
        assertEquals("why", cancelled.findViewById<TextView>(R.id.access_text).text.toString())
        cancelled.findViewById<View>(R.id.cancel_btn).performClick()
        assertFalse(cancelled.isShowing)
        assertTrue(activities().isEmpty() && services().isEmpty())

        a.view(R.id.ripple4).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // OK closes the dialog, opens accessibility settings and starts the watcher carrying
        // access_package.
        dialog.findViewById<View>(R.id.ok_btn).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, activities().single().action)
        assertEquals(helper, services().single().getStringExtra("access_package"))
    }

    @Test
    fun checkNeedPermissionCountsOnlyRequestedMissingPermissions() {
        // Wraps check_need_permission with only the five flags under test. Every other boolean
        // stays false.
        fun need(vararg on: String) = MP_Common.check_need_permission(app, "overlay" in on, "usage" in on, false, false,
            "location" in on, false, false, "access" in on, helper, "notification" in on)
        ShadowSettings.setCanDrawOverlays(false)
        usageMode(AppOpsManager.MODE_IGNORED)
        // With no step requested, nothing is needed, even though overlay and usage are both
        // missing.
        assertFalse(need())
        assertTrue(need("overlay") && need("usage") && need("location") && need("access") && need("notification"))

        ShadowSettings.setCanDrawOverlays(true)
        usageMode(AppOpsManager.MODE_ALLOWED)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Every requested grant is in place, so nothing is needed. Access is left out because the
        // helper's service is not enabled yet.
        assertFalse(need("overlay", "usage", "location", "notification"))

        // Only an entry of the package itself ("package/service", ':'-separated) counts.
        val services = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        // The package here is org.com.example.helper, which only ends with the helper's name and
        // so does not count.
        Settings.Secure.putString(app.contentResolver, services, "org.$helper/.Other")
        assertTrue(need("access"))
        // The second ':'-separated entry is the helper's own package, so access is no longer
        // needed.
        Settings.Secure.putString(app.contentResolver, services, "a.b/.C:$helper/.Svc")
        assertFalse(need("access"))
    }
}
