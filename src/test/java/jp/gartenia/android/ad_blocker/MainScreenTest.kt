package jp.gartenia.android.ad_blocker

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app: MyApp = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("app", 0)

    @Before
    fun grantPermissions() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun launch(): AdsStopActivity {
        val activity = Robolectric.buildActivity(AdsStopActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun opensWithRowsBoundFromSettings() {
        prefs.edit().putBoolean("floating", true).apply()
        val activity = launch()
        assertTrue(activity.findViewById<SwitchCompat>(R.id.onoff8).isChecked)
        assertEquals(app.getString(R.string.te0013), activity.findViewById<TextView>(R.id.floating_text).text)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
