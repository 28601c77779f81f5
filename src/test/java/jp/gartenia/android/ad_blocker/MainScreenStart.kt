/*
 * Permissions are granted first so the launch stays on AdsStopActivity. The decor view is then
 * measured and laid out before it is drawn into the bitmap. The text walk visits children in
 * order, so lines print top to bottom as the tree nests them. A dialog is printed only if the
 * newest one is still showing.
 */
package jp.gartenia.android.ad_blocker

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The start: opens AdsStopActivity as the launcher does, with the permissions granted, saves a
 * screenshot of the main screen as target/main_screen.png and prints the texts the screen shows.
 * Run it with: mvn -q test -Dtest=MainScreenStart
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenStart {

    @Test
    fun start() {
        val app: MyApp = ApplicationProvider.getApplicationContext()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(AdsStopActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // idle runs what the screen posted during setup, including any dialog read further down.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // EXACTLY specs force the window to 480×800, the size of the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist for outputStream to open. use closes the stream
        // after compress.
        File("target/main_screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Main screen:")
        printTexts(root)
        // Only the newest dialog is considered, and only if it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog on top:")
            printTexts(it.window!!.decorView)
        }
        println("Screenshot: target/main_screen.png")
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden rows print
        // nothing.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
