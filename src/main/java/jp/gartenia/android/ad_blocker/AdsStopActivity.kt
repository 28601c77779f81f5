/*
 * Drives the app's main settings screen: it shows on/off rows whose states live in the "app"
 * SharedPreferences, starts or stops the app's foreground services to match them, and walks the
 * user through VPN permission, permission redirects and explanation dialogs. onCreate seeds
 * missing preference defaults and binds every view field, and onResume then picks one path: open a
 * store page, restart the VPN after an exception flag, block on an installed trial app, redirect
 * for permissions, or call layout_set and run the start-up checks. Row handlers, dialogs and
 * services share state through preference keys such as vpn_enabled, app_betsu, limit_browser,
 * log_save and overlay_blocked. The companion keeps a weak reference to the current instance so
 * code outside it can recolour the main button and the top banner. Browser listing and
 * selected-app counting run on one-shot executors and post results to the main thread, and
 * database migration runs on the IO dispatcher.
 */
package jp.gartenia.android.ad_blocker

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.DeadSystemException
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.gc.materialdesign.views.LayoutRipple
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import jp.gartenia.android.lib_mypermission.MP_Common
import jp.gartenia.android.lib_mypermission.MP_PermissionActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

/**
 * Every view field and prefs start null and are filled in onCreate; the many !! uses below assume
 * the method runs after onCreate, so calling one earlier throws NullPointerException.
 */
class AdsStopActivity : AppCompatActivity() {
    /**
     * Taken from the "trial_limit" boolean extra in onNewIntent, false when the extra is absent.
     */
    var trial_limit = false
    /**
     * Package id from the "click_action" extra of a new intent; while it is non-null, onResume
     * opens that id's store page and finishes instead of building the settings screen.
     */
    var click_action: String? = null
    /**
     * Main-looper handler and polling runnable that onResume uses to re-check every 500 ms whether
     * the trial app has been uninstalled; onPause removes the runnable so polling stops while the
     * screen is paused.
     */
    private var handler: Handler? = null
    private var handlerRunnable: Runnable? = null
    private val serverSelector = ServerSelector()
    /**
     * Parent job of scope, which runs on the main dispatcher; onDestroy cancels it, which also
     * cancels a server selection still suspended in selectBestServers.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Set before the server-selection coroutine starts and cleared when selectBestServers returns,
     * so repeated onResume calls launch at most one selection at a time.
     */
    var server_checking = false
    /**
     * The trial-expired dialog; kept so alertdialog7 returns early while one is showing and
     * onDestroy can dismiss it.
     */
    var alertDlg7: AlertDialog? = null
    /**
     * Held so review_alert_dialog does not stack a second copy while one is showing.
     */
    private var reviewDialog: android.app.AlertDialog? = null
    /**
     * Held so initial_setsumei_alert_dialog does not stack a second copy while one is showing.
     */
    private var initialSetsumeiDialog: android.app.AlertDialog? = null
    /**
     * The VPN explanation dialog from vpn_setsumei_alert_dialog; onResume requests VPN permission
     * directly only when this is null or not showing, so the system prompt does not open behind
     * it.
     */
    var dialog: android.app.AlertDialog? = null
    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. On RESULT_OK the first grant sets first_start_vpn and shows
     * the tap-target prompt on the main button; any other result calls vpn_setsumei_alert_dialog,
     * which only shows while first_start_vpn is still false. prefs is set in onCreate, before any
     * result can be delivered.
     */
    val vpnActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // first_start_vpn makes the prompt a one-time event: once stored as true, later grants
            // skip it.
            if (!prefs!!.getBoolean("first_start_vpn", false)) {
                val editor = prefs!!.edit()
                editor.putBoolean("first_start_vpn", true)
                editor.apply()
                try {
                    showPrompt()
                } catch (e: Exception) {
                    e.stackTrace
                }
            }
        } else {
            vpn_setsumei_alert_dialog()
        }
    }
    /**
     * The "app" preferences file; assigned in onCreate and read with !! everywhere else.
     */
    private var prefs: SharedPreferences? = null
    /**
     * True from just before the tap-target prompt is shown until it finishes or is dismissed;
     * dispatchTouchEvent uses it to drop taps outside the main button.
     */
    var isPromptShowing = false
    var top_message: LinearLayout? = null
    var layout1: LinearLayout? = null
    var power_text: TextView? = null
    var onoff1: SwitchCompat? = null
    var layout1_2: LinearLayout? = null
    var notification_text_2: TextView? = null
    var layout5_2: LinearLayout? = null
    var message_text_2: TextView? = null
    var onoff5_2: SwitchCompat? = null
    var layout2_3: LinearLayout? = null
    var layout3_3: LinearLayout? = null
    var pro: LinearLayout? = null
    var pro_button: RelativeLayout? = null
    var layout7: LinearLayout? = null
    var message_text_7: TextView? = null
    var onoff7: SwitchCompat? = null
    var shortcut_layout: LinearLayout? = null
    var auto_save_text: TextView? = null
    var top_message_text: TextView? = null
    var layout8: LinearLayout? = null
    var floating_text: TextView? = null
    var onoff8: SwitchCompat? = null
    var layout9: LinearLayout? = null
    var overlay_blocked_text: TextView? = null
    var onoff9: SwitchCompat? = null
    var layout10: LinearLayout? = null
    var message_text_10: TextView? = null
    var onoff10: SwitchCompat? = null
    var layout12: LinearLayout? = null
    var auto_switch_settings_text: TextView? = null
    var layout20: LinearLayout? = null
    /**
     * Guards alertdialog_auto_save against a second copy; cleared by its buttons and by cancelling
     * the dialog.
     */
    private var autoSaveShowing = false
    var fab: FloatingActionButton? = null
    /**
     * Guards alertdialog_auto_save2 the same way; cleared by its button and by cancelling.
     */
    private var autoSave2Showing = false
    var date_text: TextView? = null
    var block_text: TextView? = null
    var log_switch: ImageView? = null
    var traffic_text: TextView? = null
    /**
     * Guards alertdialog_limit the same way; cleared by either button and by cancelling.
     */
    private var limitShowing = false
    var today_block_text: TextView? = null
    var today_traffic_text: TextView? = null

    /**
     * Static access for code that holds no reference to this activity; setContext and setActivity
     * must run first, which onCreate does before the views are used.
     */
    companion object {
        const val REQUEST_CODE_IMMEDIATE_UPDATE = 1234
        /**
         * Weak so the static field does not keep a finished activity in memory; getActivity
         * returns null once it is collected, and the !! in the colour methods then throws into
         * their catch.
         */
        private var currentActivity: WeakReference<Activity>? = null
        /**
         * Application context set by setContext; reading it earlier throws
         * UninitializedPropertyAccessException, which the colour methods catch.
         */
        private lateinit var appContext: Context
        @JvmField
        val static_notification_text_2 = R.id.notification_text_2
        @JvmField
        val static_fab = R.id.fab
        @JvmField
        val static_top_message = R.id.top_message
        @JvmField
        val static_top_message_text = R.id.top_message_text

        /**
         * Shows the off state on the registered instance: button tint color35, status bar and
         * banner color100, banner text adb105. Any failure, including no registered activity, is
         * swallowed and stops the update at the failing step.
         */
        fun fab_color_change_off() {
            try {
                val activity = getActivity()!!
                val fabButton = activity.findViewById<FloatingActionButton>(static_fab)
                fabButton?.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(appContext, R.color.color35))
                )
                val mainColor = activity.resources.getColor(R.color.color100)
                activity.window.statusBarColor = mainColor
                val topMessageLayout = activity.findViewById<LinearLayout>(static_top_message)
                val topMessageText = activity.findViewById<TextView>(static_top_message_text)
                topMessageText.text = activity.resources.getString(R.string.adb105)
                topMessageLayout.setBackgroundColor(mainColor)
            } catch (e: Exception) {
                e.stackTrace
            }
        }

        /**
         * On-state counterpart of fab_color_change_off: color25 for button tint, status bar and
         * banner, and banner text adb14. updateUI picks between the two from vpn_enabled.
         */
        fun fab_color_change_on() {
            try {
                val activity = getActivity()!!
                val fabButton = activity.findViewById<FloatingActionButton>(static_fab)
                fabButton?.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(appContext, R.color.color25))
                )
                val mainColor = activity.resources.getColor(R.color.color25)
                activity.window.statusBarColor = mainColor
                val topMessageLayout = activity.findViewById<LinearLayout>(static_top_message)
                val topMessageText = activity.findViewById<TextView>(static_top_message_text)
                topMessageText.text = activity.resources.getString(R.string.adb14)
                topMessageLayout.setBackgroundColor(mainColor)
            } catch (e: Exception) {
                e.stackTrace
            }
        }

        /**
         * Returns null when no activity was registered or the registered one has been collected.
         */
        fun getActivity(): Activity? {
            return currentActivity?.get()
        }

        fun setActivity(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        /**
         * Stores the application context rather than the passed activity, so the stored value
         * outlives any single activity.
         */
        fun setContext(context: Context) {
            appContext = context.applicationContext
        }
    }

    /**
     * Runs the old-to-new database migration on the IO dispatcher so the main thread is not
     * blocked; onResume launches it in lifecycleScope only when isMigrated is false, so leaving
     * the activity cancels the coroutine.
     */
    suspend fun migrateDatabase() {
        withContext(Dispatchers.IO) {
            MyDatabaseHelperNew(this@AdsStopActivity).migrateDataFromOldDatabase(applicationContext)
        }

    }

    /**
     * Same first-grant handling as the RESULT_OK branch of vpnActivityResult, without the
     * explanation-dialog fallback. Callers use it when VpnService.prepare returns null, meaning
     * the VPN permission is already held; any other result code does nothing here.
     */
    fun handleVpnResult(resultCode: Int) {
        if (resultCode == RESULT_OK) {
            if (!prefs!!.getBoolean("first_start_vpn", false)) {
                val editor = prefs!!.edit()
                editor.putBoolean("first_start_vpn", true)
                editor.apply()
                try {
                    showPrompt()
                } catch (e: Exception) {
                    e.stackTrace
                }
            }
        }
    }

    /**
     * Builds a body of three labelled lines (device model, Android version, app version) followed
     * by a blank line for the user's own text. It first tries ACTION_VIEW with a mailto: URI bound
     * to one mail app's package; if startActivity throws, for example ActivityNotFoundException
     * when that app is missing, it falls back to ACTION_SENDTO with mailto: for any mail app.
     */
    fun sendFeedbackEmail() {
        val appName = getString(R.string.app)
        val deviceModel = getDeviceModel()
        val androidVersion = getAndroidVersion()
        val appVersion = getAppVersion()
        val body = buildString {
            append("${getString(R.string.adb122)} : ")
            append(deviceModel).append("\n")
            append("${getString(R.string.adb123)} : ")
            append(androidVersion).append("\n")
            append("${getString(R.string.adb124)} : ")
            append(appVersion).append("\n\n")
        }

        try {
            val emailIntent = Intent(Intent.ACTION_VIEW).apply {
                setPackage("com.google.android.gm")
                data = android.net.Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, appName)
                putExtra(Intent.EXTRA_TEXT, body)
            }
            startActivity(emailIntent)
        } catch (e: Exception) {
            e.stackTrace
            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = android.net.Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, appName)
                putExtra(Intent.EXTRA_TEXT, body)
            }

            // Checked before the fallback start so that, with no mail app installed, nothing is
            // launched and no second ActivityNotFoundException escapes the catch block.
            if (emailIntent.resolveActivity(packageManager) != null) {
                startActivity(emailIntent)
            }
        }
    }

    /**
     * Same two-step launch as sendFeedbackEmail, with a longer subject and two extra paragraphs
     * (adb1260_1, adb1260_2) after the device lines. The refund dialog's second button calls this
     * one.
     */
    fun sendDetailedFeedbackEmail() {
        val appName = getString(R.string.app)
        val deviceModel = getDeviceModel()
        val androidVersion = getAndroidVersion()
        val appVersion = getAppVersion()
        // For an app label A and an adb1250 text B the subject reads "A / B".
        val subject = "$appName / ${getString(R.string.adb1250)}"
        val body = buildString {
            append("${getString(R.string.adb122)} : ")
            append(deviceModel).append("\n")
            append("${getString(R.string.adb123)} : ")
            append(androidVersion).append("\n")
            append("${getString(R.string.adb124)} : ")
            append(appVersion).append("\n\n")
            append("${getString(R.string.adb1260_1)}").append("\n\n")
            append("${getString(R.string.adb1260_2)}").append("\n")
        }

        try {
            val emailIntent = Intent(Intent.ACTION_VIEW).apply {
                setPackage("com.google.android.gm")
                data = android.net.Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
            }
            startActivity(emailIntent)
        } catch (e: Exception) {
            e.stackTrace
            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = android.net.Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
            }

            if (emailIntent.resolveActivity(packageManager) != null) {
                startActivity(emailIntent)
            }
        }
    }

    /**
     * Shows the non-cancelable trial-expired dialog. Both buttons finish the activity, so after
     * expiry the user can only leave the screen; button1 first tries to open the store listing
     * with a trial referrer. Returns at the top while a previous copy is still showing.
     */
    fun alertdialog7() {
        if (alertDlg7?.isShowing == true) return

        // inflate the custom dialog layout
        val customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_pro_new, null)

        // set up ripple views
        val dialogButton2 = customLayout.findViewById<LayoutRipple>(R.id.button1).apply {
            setRippleSpeed(120)
            setOnClickListener {
                try {
                    val uri = android.net.Uri.parse("https://play.google.com/store/apps/details?id=jp.gartenia.android.ad_blocker&referrer=utm_source=trial&utm_campaign=trial_campaign")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this@AdsStopActivity.startActivity(intent)
                } catch (e: Exception) {
                    e.stackTrace
                }
                // Runs whether or not the store page opened, so a failed launch still closes the
                // screen.
                this@AdsStopActivity.finish()
            }
        }

        customLayout.findViewById<LayoutRipple>(R.id.button2).apply {
            setRippleSpeed(120)
            setOnClickListener { this@AdsStopActivity.finish()
            }
        }

        // build & show dialog
        alertDlg7 = AlertDialog.Builder(this, R.style.MyDialogStyle)
            .setView(customLayout)
            .setCancelable(false)
            .create()
            .also { it.show() }

        // Applied after show(), when the window exists; the dialog then spans the screen width and
        // takes only its content's height.
        alertDlg7?.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,  // full width
                ViewGroup.LayoutParams.WRAP_CONTENT  // height auto-sized
            )
        }

    }

    /**
     * Explains app-by-app mode. dialog_button2 only closes; dialog_button3 turns app_betsu on,
     * repaints that row, hands a running VPN to StopService, starts DetectService unless it is
     * already running, and turns limit_browser off. Reached from the app-by-app row while
     * app_betsu is off, and from onResume after a return from the usage-permission screen.
     */
    fun alertdialog_auto_save() {
        if (autoSaveShowing) return
        val customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_auto_savel_setsumei, null)
        val alertDlg = AlertDialog.Builder(this, R.style.MyDialogStyle)
            .setView(customLayout)
            .create()
        val dialogButton2 = customLayout.findViewById<LinearLayout>(R.id.dialog_button2)
        val dialogButton3 = customLayout.findViewById<LinearLayout>(R.id.dialog_button3)
        alertDlg.setOnCancelListener {
            autoSaveShowing = false
        }
        dialogButton2.setOnClickListener {
            alertDlg.dismiss()
            autoSaveShowing = false
        }
        dialogButton3.setOnClickListener {
            alertDlg.dismiss()
            autoSaveShowing = false
            //「アプリ設定」をONにする。
            val editor = prefs!!.edit()
            editor.putBoolean("app_betsu", true)
            editor.apply()

            //アプリ設定スイッチをONにする。
            onoff1!!.setChecked(true)

            //アプリ設定の文字を変更
            power_text!!.setText(getString(R.string.te0013))

            //アプリ設定の文字色を変更
            power_text!!.setTextColor(getResources().getColor(R.color.textColor3, getTheme()))
            if(prefs!!.getBoolean("vpn_enabled",false)){
                startForegroundService(Intent(this@AdsStopActivity, StopService::class.java))
            }
            if(!Common.isServiceRunning(this@AdsStopActivity, "DetectService")) {

                // DetectService を開始
                startForegroundService(Intent(this@AdsStopActivity, DetectService::class.java))
            }
            // limit_browser and app_betsu are kept from being on together: enabling app-by-app
            // mode here clears the browser limit, and alertdialog_limit clears app_betsu when the
            // limit is enabled.
            if(prefs!!.getBoolean("limit_browser",true)) {
                val editor2 = prefs!!.edit()
                editor2.putBoolean("limit_browser", false)
                editor2.apply()
                onoff10!!.setChecked(false)
                message_text_10!!.setText(getString(R.string.te0014))
                message_text_10!!.setTextColor(getResources().getColor(R.color.textColor2, getTheme()))
            }
        }
        // Set before show() so a second call while this dialog is open returns at the top.
        autoSaveShowing = true
        alertDlg.show()
    }

    /**
     * Information-only dialog, shown when the main button is tapped while app_betsu is on; that
     * tap then does not toggle the VPN.
     */
    fun alertdialog_auto_save2() {
        if (autoSave2Showing) return
        val customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_auto_savel_setsumei2, null)
        val alertDlg = AlertDialog.Builder(this, R.style.MyDialogStyle)
            .setView(customLayout)
            .create()
        val dialogButton2 = customLayout.findViewById<LinearLayout>(R.id.dialog_button2)
        alertDlg.setOnCancelListener {
            autoSave2Showing = false
        }
        dialogButton2.setOnClickListener {
            alertDlg.dismiss()
            autoSave2Showing = false
        }
        autoSave2Showing = true
        alertDlg.show()
    }

    /**
     * Lets the user turn the browser limit off (dialog_button2) or on (dialog_button3). The
     * browser list under browser_text is filled in asynchronously, so the dialog shows first and
     * the list appears when the query finishes. Enabling the limit also turns app_betsu off,
     * starts NotifiService and stops DetectService; either choice starts StartService again when
     * vpn_enabled is set.
     */
    fun alertdialog_limit() {
        if (limitShowing) return
        val customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_limit_setsumei, null)
        val alertDlg = AlertDialog.Builder(this, R.style.MyDialogStyle)
            .setView(customLayout)
            .create()
        val dialogButton2 = customLayout.findViewById<LinearLayout>(R.id.dialog_button2)
        val dialogButton3 = customLayout.findViewById<LinearLayout>(R.id.dialog_button3)
        val browserText = customLayout.findViewById<TextView>(R.id.browser_text)
        // バックグラウンドでブラウザ一覧を取得してUIを更新
        val executor = Executors.newSingleThreadExecutor()
        // The package query runs on a one-shot thread; showBrowserList, which builds the views and
        // loads icons and labels, is posted back with runOnUiThread because views must be touched
        // on the UI thread.
        executor.execute {
            try {
                // ブラウザアプリを取得
                val browserIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://"))
                val browserResolveInfos = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL)
                // Built from the same list, so every entry passes the membership test in
                // showBrowserList.
                val browserPackages = browserResolveInfos.map { it.activityInfo.packageName }.toSet()

                // UIスレッドでデータを表示
                runOnUiThread {
                    showBrowserList(this, browserResolveInfos, browserPackages, browserText)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // shutdown() lets the already queued task finish and then ends the thread, so no executor
        // thread stays alive afterwards.
        executor.shutdown()
        alertDlg.setOnCancelListener {
            limitShowing = false
        }
        dialogButton2.setOnClickListener {
            alertDlg.dismiss()
            limitShowing = false

            // ブラウザ制限をOFFにする
            try {
                val editor2 = prefs!!.edit()
                editor2.putBoolean("limit_browser", false)
                editor2.apply()
                onoff10!!.setChecked(false)
                message_text_10!!.setText(getString(R.string.te0014))
                message_text_10!!.setTextColor(getResources().getColor(R.color.textColor2, getTheme()))
                // With the VPN flag on, StartService is started again after the setting changes.
                if(prefs!!.getBoolean("vpn_enabled",false)){
                    startForegroundService(Intent(this, StartService::class.java))
                }

            }catch(e: Exception){
                e.stackTrace
            }
        }
        dialogButton3.setOnClickListener {
            alertDlg.dismiss()
            limitShowing = false

            // ブラウザ制限をONにする
            try {
                val editor2 = prefs!!.edit()
                editor2.putBoolean("limit_browser", true)
                editor2.apply()
                onoff10!!.setChecked(true)
                message_text_10!!.setText(getString(R.string.te0013))
                message_text_10!!.setTextColor(getResources().getColor(R.color.textColor3, getTheme()))
                // Turning the limit on switches app-by-app mode off together with its row, its
                // notification service and DetectService.
                if(prefs!!.getBoolean("app_betsu",false)){

                    //「アプリ設定」をOFFにする。
                    val editor = prefs!!.edit()
                    editor.putBoolean("app_betsu", false)
                    editor.apply()

                    //アプリ設定スイッチをOFFにする。
                    onoff1!!.setChecked(false)

                    //アプリ設定の文字を変更
                    power_text!!.setText(getString(R.string.te0014))

                    //アプリ設定文字をグレーに変更
                    power_text!!.setTextColor(getResources().getColor(R.color.textColor2, getTheme()))
                    try{

                        //通知パネルを開始
                        startForegroundService(Intent(applicationContext, NotifiService::class.java))
                    }catch(e2: Exception){
                        e2.stackTrace
                    }

                    //アプリ別設定のサービスを停止
                    stopService(Intent(this, DetectService::class.java))
                }
                if(prefs!!.getBoolean("vpn_enabled",false)){
                    startForegroundService(Intent(this, StartService::class.java))
                }

            }catch(e: Exception){
                e.stackTrace
            }
        }
        limitShowing = true
        alertDlg.show()
    }

    /**
     * Asks the in-app update library for update info and, only when an update is available and the
     * IMMEDIATE type is allowed, starts the full-screen flow with REQUEST_CODE_IMMEDIATE_UPDATE.
     * The result arrives in onActivityResult, which finishes the activity unless it is RESULT_OK.
     * Failures to create the manager or start the flow are ignored.
     */
    fun checkForAppUpdate() {
        try {
            val appUpdateManager = AppUpdateManagerFactory.create(this)
            val appUpdateInfoTask = appUpdateManager.getAppUpdateInfo()
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    try {
                        // アップデートの種類をIMMEDIATEに設定
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            REQUEST_CODE_IMMEDIATE_UPDATE // アップデート処理の結果を受け取るリクエストコード
                        )
                    } catch (e: IntentSender.SendIntentException) {
                    }
                }
            }
        }catch (e: Exception){
            e.stackTrace
        }
    }

    // ログを非表示にするメソッド
    fun close_log() {
        // Counters become "-" while the month label still shows the current month, so the header
        // stays filled when logging is off.
        try {
            today_block_text?.text = "-"
            block_text?.text = "-"
            today_traffic_text?.text = "-"
            traffic_text?.text = "-"
            date_text?.text = getCurrentYearMonth()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
    /**
     * Turns a count into a size label: the input is multiplied by 45161 and then divided by 1024
     * while at least 1024, up to GB. For 1.0: 45161 → 44.1 → "44.1KB"; for 100: 4516100 → 4410.3 →
     * 4.3 → "4.3MB"; for 0: "0B".
     */
    fun convertBytesToSuitableUnit(bytes: Double): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var size = bytes * 45161
        var unitIndex = 0

        // Stops at GB, so very large values stay in GB with a number of 1024 or more.
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }

        // 小数点以下を表示するか決定
        val formattedSize = if (unitIndex == 0) {
            String.format(Locale.US,"%.0f", size) // B の場合は小数点なし
        } else {
            String.format(Locale.US,"%.1f", size) // KB 以上は小数点を1桁表示
        }

        // Number and unit are joined without a space, e.g. "44.1KB".
        return "$formattedSize${units[unitIndex]}"
    }
    /**
     * While the tap-target prompt is shown, a touch whose raw screen position lies outside the
     * main button's visible rectangle is consumed here and never reaches the views, so the button
     * the prompt points at is the only usable target.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (isPromptShowing && ev != null) {
            val targetView = findViewById<View>(R.id.fab)
            val rect = Rect()
            targetView.getGlobalVisibleRect(rect)

            // タップした位置が fab 以外だったら無効化
            if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }
    /**
     * The exact locale strings "ja" and "ja_JP" get the year, 年, the unpadded month and 月; every
     * other locale gets the short English month name followed by the four-digit year. A Japanese
     * locale with any further qualifier fails the exact string tests and gets the English form.
     */
    fun getCurrentYearMonth(): String {
        val now = LocalDate.now()
        val locale = resources.configuration.locales[0]
        val formatter = if (locale.toString() == "ja" || locale.toString() == "ja_JP") {
            DateTimeFormatter.ofPattern("yyyy年M月") // 日本語の場合
        } else {
            DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH) // 英語の場合
        }
        return now.format(formatter)
    }
    /**
     * Non-cancelable guide dialog whose close button stays disabled for five seconds while a
     * countdown runs; it also shows the three refund lines. showPrompt schedules it 500 ms after
     * the tap-target prompt ends.
     */
    fun initial_setsumei_alert_dialog() {
        try {
            // Returns at the top while a copy is on screen.
            if (initialSetsumeiDialog?.isShowing == true) return

            // カスタムビューをインフレート
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_initial_setsumei, null)

            // AlertDialog を生成
            initialSetsumeiDialog = android.app.AlertDialog.Builder(this, R.style.MyDialogStyle)
                .setView(view)
                .setCancelable(false)
                .create()

            // Views を取得
            val dialogButton2 = view.findViewById<LinearLayout>(R.id.dialog_button2)
            val countDownTextView = view.findViewById<TextView>(R.id.countdown)
            val closeTextView = view.findViewById<TextView>(R.id.close_text)
            val refund0View = view.findViewById<TextView>(R.id.refund0)
            val refund1View = view.findViewById<TextView>(R.id.refund1)
            val refund2View = view.findViewById<TextView>(R.id.refund2)

            // 返金案内を表示、ボタンを無効化
            refund0View.visibility = View.VISIBLE
            refund1View.visibility = View.VISIBLE
            refund2View.visibility = View.VISIBLE
            dialogButton2.isEnabled = false

            // タイマー開始（終了するとボタンを有効化）
            val timer1 = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Shows whole seconds left, rounded up: 4999 ms shows 5 and 2300 ms shows 3.
                    countDownTextView.text = (millisUntilFinished / 1000 + 1).toString()
                }

                override fun onFinish() {
                    countDownTextView.visibility = View.GONE
                    closeTextView.visibility = View.VISIBLE
                    dialogButton2.isEnabled = true
                }
            }.start()

            // ボタンクリックでダイアログを閉じる
            dialogButton2.setOnClickListener {
                timer1.cancel()
                initialSetsumeiDialog?.dismiss()
            }

            // ダイアログが閉じられたときタイマーをキャンセル
            initialSetsumeiDialog?.setOnDismissListener {
                // Cancelling on dismiss keeps onFinish from touching views of a dialog that is
                // already closed.
                timer1.cancel()
            }

            // ダイアログを表示
            initialSetsumeiDialog?.show()

            // ダイアログのレイアウトサイズを指定
            initialSetsumeiDialog?.window?.apply {
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,  // 横幅をウィンドウに合わせる
                    ViewGroup.LayoutParams.WRAP_CONTENT  // 高さを内容に合わせる
                )
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
    /**
     * Refreshes every settings row from preferences and attaches its click handler, then calls
     * updateUI. onResume calls it on each resume that reaches the main path; setOnClickListener
     * replaces the previous listener, so handlers do not pile up.
     */
    fun layout_set() {

        // ログの表示/非表示切替
        if (prefs!!.getBoolean("log_save", true)) {
            // log_save defaults to true here, matching the default seeded in onCreate.
            log_switch!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.switch_on))

            // ログを表示する
            show_log()
        } else {
            log_switch!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.switch_off))

            // ログを非表示にする
            close_log()
        }
        log_switch!!.setOnClickListener {
            try {
                // Flips log_save; the log counters are shown or replaced with "-" to match.
                if (prefs!!.getBoolean("log_save", true)) {

                    log_switch!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.switch_off))
                    val editor = prefs!!.edit()
                    editor.putBoolean("log_save", false)
                    editor.apply()

                    //ログを非表示にするメソッド
                    close_log()
                    // overlay_blocked is not left on with logging off: turning logs off also turns
                    // overlay blocking off and sends OverlayBlockedService the close_anim extra,
                    // while turning overlay blocking on (layout9) forces logging on.
                    if(prefs!!.getBoolean("overlay_blocked",false)){
                        val editor2 = prefs!!.edit()
                        editor2.putBoolean("overlay_blocked", false)
                        editor2.apply()
                        onoff9!!.setChecked(false)
                        overlay_blocked_text!!.setText(getString(R.string.te0014))
                        overlay_blocked_text!!.setTextColor(getResources().getColor(R.color.textColor2, getTheme()))
                        // Intentを作成してサービスを起動
                        val intent = Intent(applicationContext, OverlayBlockedService::class.java).apply {
                            putExtra("close_anim", true)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        // サービスを開始
                        startForegroundService(intent)
                    }
                } else {
                    log_switch!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.switch_on))
                    val editor = prefs!!.edit()
                    editor.putBoolean("log_save", true)
                    editor.apply()

                    //ログを表示するメソッド
                    show_log()
                }
                // After either change, StartService is started again when the VPN flag is on.
                if(prefs!!.getBoolean("vpn_enabled",false)){
                    startForegroundService(Intent(this@AdsStopActivity, StartService::class.java))
                }
            }catch(e: Exception){
                e.stackTrace
            }
        }
        // アプリ設定スイッチの状態を更新
        if (prefs!!.getBoolean("app_betsu", false)) {
            onoff1!!.setChecked(true)
            power_text!!.setText(getString(R.string.te0013))
            power_text!!.setTextColor(
                getResources().getColor(
                    R.color.textColor3,
                    getTheme()
                )
            )
        } else {
            onoff1!!.setChecked(false)
            power_text!!.setText(getString(R.string.te0014))
            power_text!!.setTextColor(
                getResources().getColor(
                    R.color.textColor2,
                    getTheme()
                )
            )
        }

        // アプリ設定の処理
        layout1!!.setOnClickListener {
            // When MP_Common reports a permission still needed for this check, usage_mati is
            // stored, MP_PermissionActivity is opened with the usage extras and this class name,
            // and this screen finishes. onResume later clears usage_mati and, if the check then
            // passes, shows alertdialog_auto_save.
            if (MP_Common.check_need_permission(this, false, true, false, false, false,false,false,false,"",false)) {
                val editor = prefs!!.edit()
                editor.putBoolean("usage_mati", true)
                editor.apply()
                val intent = Intent(
                    this@AdsStopActivity,
                    MP_PermissionActivity::class.java
                )
                intent.putExtra(
                    "usage",
                    true
                )
                intent.putExtra("usage_desc", getString(R.string.mp_setsumei6))
                intent.putExtra(
                    "class_name",
                    packageName + ".AdsStopActivity"
                )
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            } else {
                try {
                    // Turning on goes through the explanation dialog, which performs the switch;
                    // turning off happens directly here, starting NotifiService and stopping
                    // DetectService.
                    if (!prefs!!.getBoolean("app_betsu", false)) {

                        // アラートダイアログ表示
                        alertdialog_auto_save()
                    } else {
                        // アプリ設定の処理
                        val editor = prefs!!.edit()
                        editor.putBoolean("app_betsu", false)
                        editor.apply()
                        onoff1!!.setChecked(false)
                        power_text!!.setText(getString(R.string.te0014))
                        power_text!!.setTextColor(
                            getResources().getColor(
                                R.color.textColor2,
                                getTheme()
                            )
                        )
                        try {
                            //通知パネルを開始
                            startForegroundService(
                                Intent(
                                    applicationContext,
                                    NotifiService::class.java
                                )
                            )
                        } catch (e2: Exception) {
                            e2.stackTrace
                        }

                        //アプリ別設定のサービスを停止
                        stopService(Intent(this@AdsStopActivity, DetectService::class.java))
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }
        }

        // QaA2Activity を開く
        layout20!!.setOnClickListener {
            try {
                val intent = Intent(this@AdsStopActivity, QaA2Activity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                e.stackTrace
            }
        }

        // アプリごとの処理
        layout12!!.setOnClickListener {
            try {
                val intent = Intent(this@AdsStopActivity, AppListActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                e.stackTrace
            }
        }

        // 通知パネルの設定状態を更新
        if (prefs!!.getInt("notifi_pattern", 1) == 1) {
            // Pattern 1 shows te16, patterns 2 and 3 both show te17, pattern 4 shows adb37; any
            // other stored value leaves the text as laid out.
            notification_text_2!!.setText(getString(R.string.te16))
        } else if (prefs!!.getInt("notifi_pattern", 1) == 2) {
            notification_text_2!!.setText(getString(R.string.te17))
        } else if (prefs!!.getInt("notifi_pattern", 1) == 3) {
            notification_text_2!!.setText(getString(R.string.te17))
        }else if (prefs!!.getInt("notifi_pattern", 1) == 4) {
            notification_text_2!!.setText(getString(R.string.adb37))
        }

        // 通知パネルの処理
        layout1_2!!.setOnClickListener {
            try {
                CustomDialog6_2().show(supportFragmentManager, "dialog")
            } catch (e: java.lang.Exception) {
                e.stackTrace
            }
        }

        // メッセージ設定の処理
        if (!prefs!!.getBoolean("message", false)) {
            // Each branch writes back the value it just read, so the key ends up stored even when
            // only its default was in effect.
            val editor = prefs!!.edit()
            editor.putBoolean("message", false)
            editor.apply()
            onoff5_2!!.setChecked(false)
            message_text_2!!.setText(getString(R.string.te0014))
            message_text_2!!.setTextColor(
                getResources().getColor(
                    R.color.textColor2,
                    getTheme()
                )
            )
        } else {
            val editor = prefs!!.edit()
            editor.putBoolean("message", true)
            editor.apply()
            onoff5_2!!.setChecked(true)
            message_text_2!!.setText(getString(R.string.te0013))
            message_text_2!!.setTextColor(
                getResources().getColor(
                    R.color.textColor3,
                    getTheme()
                )
            )
        }
        // Flips the stored message flag and repaints the row; no service is started for this
        // change.
        layout5_2!!.setOnClickListener {
            try {
                if (!prefs!!.getBoolean("message", false)) {
                    val editor = prefs!!.edit()
                    editor.putBoolean("message", true)
                    editor.apply()
                    onoff5_2!!.setChecked(true)
                    message_text_2!!.setText(getString(R.string.te0013))
                    message_text_2!!.setTextColor(
                        getResources().getColor(
                            R.color.textColor3,
                            getTheme()
                        )
                    )
                } else {
                    val editor = prefs!!.edit()
                    editor.putBoolean("message", false)
                    editor.apply()
                    onoff5_2!!.setChecked(false)
                    message_text_2!!.setText(getString(R.string.te0014))
                    message_text_2!!.setTextColor(
                        getResources().getColor(
                            R.color.textColor2,
                            getTheme()
                        )
                    )
                }
            } catch (e: java.lang.Exception) {
                e.stackTrace
            }
        }

        // ウィジェットの処理
        layout2_3!!.setOnClickListener {
            try {
                CustomDialog8().show(
                    supportFragmentManager,
                    "dialog"
                )
            } catch (e: java.lang.Exception) {
                e.stackTrace
            }
        }

        // クイックパネルの処理
        layout3_3!!.setOnClickListener {
            try {
                CustomDialog9().show(
                    supportFragmentManager,
                    "dialog"
                )
            } catch (e: java.lang.Exception) {
                e.stackTrace
            }
        }

        // スリープ時にOFFにする処理
        if (!prefs!!.getBoolean("sleep_to_off", true)) {
            // sleep_to_off defaults to true, matching the default seeded in onCreate; each branch
            // writes back the value read.
            val editor = prefs!!.edit()
            editor.putBoolean("sleep_to_off", false)
            editor.apply()
            onoff7!!.setChecked(false)
            message_text_7!!.setText(getString(R.string.te0014))
            message_text_7!!.setTextColor(
                getResources().getColor(
                    R.color.textColor2,
                    getTheme()
                )
            )
        } else {
            val editor = prefs!!.edit()
            editor.putBoolean("sleep_to_off", true)
            editor.apply()
            onoff7!!.setChecked(true)
            message_text_7!!.setText(getString(R.string.te0013))
            message_text_7!!.setTextColor(
                getResources().getColor(
                    R.color.textColor3,
                    getTheme()
                )
            )
        }
        // Flips sleep_to_off and repaints the row; no service is started for this change.
        layout7!!.setOnClickListener {
            try {
                if (prefs!!.getBoolean("sleep_to_off", true)) {
                    val editor = prefs!!.edit()
                    editor.putBoolean("sleep_to_off", false)
                    editor.apply()
                    onoff7!!.setChecked(false)
                    message_text_7!!.setText(getString(R.string.te0014))
                    message_text_7!!.setTextColor(
                        getResources().getColor(
                            R.color.textColor2,
                            getTheme()
                        )
                    )
                } else {
                    val editor = prefs!!.edit()
                    editor.putBoolean("sleep_to_off", true)
                    editor.apply()
                    onoff7!!.setChecked(true)
                    message_text_7!!.setText(getString(R.string.te0013))
                    message_text_7!!.setTextColor(
                        getResources().getColor(
                            R.color.textColor3,
                            getTheme()
                        )
                    )
                }
            } catch (e: java.lang.Exception) {
                e.stackTrace
            }
        }

        // ブラウザ制限の処理
        if (!prefs!!.getBoolean("limit_browser",true)) {
            // This row only displays limit_browser; tapping it opens alertdialog_limit, which
            // performs the change.
            onoff10!!.setChecked(false)
            message_text_10!!.setText(getString(R.string.te0014))
            message_text_10!!.setTextColor(
                getResources().getColor(
                    R.color.textColor2,
                    getTheme()
                )
            )
        } else {
            onoff10!!.setChecked(true)
            message_text_10!!.setText(getString(R.string.te0013))
            message_text_10!!.setTextColor(
                getResources().getColor(
                    R.color.textColor3,
                    getTheme()
                )
            )
        }

        // ブラウザ制限のダイアログを表示
        layout10!!.setOnClickListener {
            try {
                alertdialog_limit()
            }catch(e: Exception){
                e.stackTrace
            }
        }

        // フローティング表示の処理
        if (prefs!!.getBoolean("floating",false)) {
            onoff8!!.setChecked(true)
            floating_text!!.setText(getString(R.string.te0013))
            floating_text!!.setTextColor(
                getResources().getColor(
                    R.color.textColor3,
                    getTheme()
                )
            )
        } else {
            onoff8!!.setChecked(false)
            floating_text!!.setText(getString(R.string.te0014))
            floating_text!!.setTextColor(
                getResources().getColor(
                    R.color.textColor2,
                    getTheme()
                )
            )
        }

        // フローティング表示の切替
        layout8!!.setOnClickListener {
            // Both directions start FloatingService, and only the off direction adds
            // close_anim=true to the intent.
            try {
                if (prefs!!.getBoolean("floating",false)) {
                    val editor = prefs!!.edit()
                    editor.putBoolean("floating", false)
                    editor.apply()
                    onoff8!!.setChecked(false)
                    floating_text!!.setText(getString(R.string.te0014))
                    floating_text!!.setTextColor(
                        getResources().getColor(
                            R.color.textColor2,
                            getTheme()
                        )
                    )
                    // Intentを作成してサービスを起動
                    val intent = Intent(applicationContext, FloatingService::class.java).apply {
                        putExtra("close_anim", true)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // サービスを開始
                    startForegroundService(intent)
                } else {
                    val editor = prefs!!.edit()
                    editor.putBoolean("floating", true)
                    editor.apply()
                    onoff8!!.setChecked(true)
                    floating_text!!.setText(getString(R.string.te0013))
                    floating_text!!.setTextColor(
                        getResources().getColor(
                            R.color.textColor3,
                            getTheme()
                        )
                    )
                    val intent = Intent(applicationContext, FloatingService::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // サービスを開始
                    startForegroundService(intent)
                }
            }catch(e: Exception){
                e.stackTrace
            }
        }

        // ブロック済みオーバーレイでブロックするの処理
        if (prefs!!.getBoolean("overlay_blocked",false)) {
            onoff9!!.setChecked(true)
            overlay_blocked_text!!.setText(getString(R.string.te0013))
            overlay_blocked_text!!.setTextColor(
                getResources().getColor(
                    R.color.textColor3,
                    getTheme()
                )
            )
        } else {
            onoff9!!.setChecked(false)
            overlay_blocked_text!!.setText(getString(R.string.te0014))
            overlay_blocked_text!!.setTextColor(
                getResources().getColor(
                    R.color.textColor2,
                    getTheme()
                )
            )
        }
        // オーバーレイブロックの切替
        layout9!!.setOnClickListener {
            try {
                if (prefs!!.getBoolean("overlay_blocked",false)) {
                    val editor = prefs!!.edit()
                    editor.putBoolean("overlay_blocked", false)
                    editor.apply()
                    onoff9!!.setChecked(false)
                    overlay_blocked_text!!.setText(getString(R.string.te0014))
                    overlay_blocked_text!!.setTextColor(
                        getResources().getColor(
                            R.color.textColor2,
                            getTheme()
                        )
                    )
                    // Intentを作成してサービスを起動
                    val intent = Intent(applicationContext, OverlayBlockedService::class.java).apply {
                        putExtra("close_anim", true)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // サービスを開始
                    startForegroundService(intent)
                } else {
                    // Turning overlay blocking on first forces log_save on and shows the log,
                    // keeping the rule set by the log switch.
                    if(!prefs!!.getBoolean("log_save",true)) {
                        log_switch!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.switch_on))
                        val editor = prefs!!.edit()
                        editor.putBoolean("log_save", true)
                        editor.apply()

                        //ログを表示するメソッド
                        show_log()
                    }
                    // StartService is started again when the VPN flag is on.
                    if(prefs!!.getBoolean("vpn_enabled",false)){
                        startForegroundService(Intent(this@AdsStopActivity, StartService::class.java))
                    }
                    val editor = prefs!!.edit()
                    editor.putBoolean("overlay_blocked", true)
                    editor.apply()
                    onoff9!!.setChecked(true)
                    overlay_blocked_text!!.setText(getString(R.string.te0013))
                    overlay_blocked_text!!.setTextColor(
                        getResources().getColor(
                            R.color.textColor3,
                            getTheme()
                        )
                    )
                    val intent = Intent(applicationContext, OverlayBlockedService::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // サービスを開始
                    startForegroundService(intent)
                }
            }catch(e: Exception){
                e.stackTrace
            }
        }

        // OPEN/CLOSEボタンの処理
        fab!!.setOnClickListener {
            // After the trial ends, a tap clears app_betsu and vpn_enabled, sets notifi_pattern to
            // 3, starts StopService and shows the expiry dialog instead of toggling. Otherwise,
            // outside app-by-app mode the tap starts StartService when vpn_enabled is false and
            // StopService when it is true; vpn_enabled is read, not written, in this listener.
            if(Common.isTrialTimeOut(this@AdsStopActivity)) {
                val editor = prefs!!.edit()
                editor.putBoolean("app_betsu", false)
                editor.putBoolean("vpn_enabled", false)
                editor.putInt("notifi_pattern", 3)
                editor.apply()
                startForegroundService(Intent(this@AdsStopActivity, StopService::class.java))
                alertdialog7()
            } else {

                //アプリ設定の状態を確認ＯＦＦなら
                if (!prefs!!.getBoolean("app_betsu", false)) {

                    //ＶＰＮ起動の状態を確認ＯＦＦなら
                    if (!prefs!!.getBoolean("vpn_enabled", false)) {

                        //ＶＰＮを開始
                        startForegroundService(Intent(this@AdsStopActivity, StartService::class.java))
                    } else {

                        //ＶＰＮを停止
                        startForegroundService(Intent(this@AdsStopActivity, StopService::class.java))
                    }
                }else{
                    // In app-by-app mode the tap only shows the information dialog and leaves the
                    // VPN state as is.
                    alertdialog_auto_save2()
                }
            }
        }
        // Runs last so the button and banner colours match vpn_enabled as stored now.
        updateUI()
    }
    /**
     * Shows a tap-target prompt on the main button and sets isPromptShowing just before show(), so
     * dispatchTouchEvent blocks other touches from the start. When the prompt finishes or is
     * dismissed, the flag is cleared and the initial guide dialog follows 500 ms later.
     */
    fun showPrompt() {
        try {
            val builder = MaterialTapTargetPrompt.Builder(this)
            builder.setTarget(R.id.fab)
            builder.setPrimaryText(getString(R.string.adb107))
            builder.setPromptStateChangeListener { prompt, state ->
                // プロンプトが消えたら
                if (state == MaterialTapTargetPrompt.STATE_FINISHED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                    // 表示中フラグを下ろす
                    isPromptShowing = false

                    // OSのVPN設定アラートが2回出る処理を改善するための処理
                    Handler(Looper.getMainLooper()).postDelayed({
                        initial_setsumei_alert_dialog()
                    }, 500)
                }
            }
            isPromptShowing = true
            builder.show()
        } catch (e: Exception) {
            e.stackTrace
        }
    }
    /**
     * Fills the log counters from the new database when the app is not using it and isMigrated is
     * set; otherwise it tries once more after one second and, if still not ready, leaves the texts
     * as they are. The runnable runs on the main looper, so the database reads happen on the main
     * thread and runOnUiThread runs its block at once. Traffic is derived from the block counts:
     * 10 blocks today shows "10" and "441.0KB".
     */
    fun show_log() {
        val appPrefs = getSharedPreferences("app", Context.MODE_PRIVATE)
        val logHandler = Handler(Looper.getMainLooper())
        // Captured by the runnable, so the retry happens at most once per show_log call.
        var retried = false
        logHandler.post(object : Runnable {
            override fun run() {
                try {
                    // Throws ClassCastException if the application object is not MyApp; the catch
                    // then leaves the counters unchanged.
                    val myApp = applicationContext as MyApp
                    if (!myApp.db_new_Using && appPrefs.getBoolean("isMigrated",false)) {
                        val helper = MyDatabaseHelperNew(applicationContext)
                        val totalInt3 = helper.getTotalInt3()
                        val totalInt3ForToday = helper.getTotalInt3ForToday()

                        // UIスレッドで表示更新を行う
                        runOnUiThread {
                            // テキスト設定
                            today_block_text?.text = totalInt3ForToday.toString()
                            block_text?.text = totalInt3.toString()
                            today_traffic_text?.text = convertBytesToSuitableUnit(totalInt3ForToday.toDouble())
                            traffic_text?.text = convertBytesToSuitableUnit(totalInt3.toDouble())
                            date_text?.text = getCurrentYearMonth()
                        }
                    } else if (!retried) {
                        // フラグが立っていなければ再度post
                        retried = true
                        logHandler.postDelayed(this, 1000)
                    }
                }catch(e: Exception){
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Release string of the running Android version, used in the feedback email bodies.
     */
    fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * versionName from this package's info, used in the feedback email bodies.
     */
    fun getAppVersion(): String {
        return packageManager.getPackageInfo(packageName, 0).versionName
    }

    /**
     * Sets on/off colours from vpn_enabled, then pulses the main button twice (scale 1 → 1.5 → 1 →
     * 1.5 → 1 on both axes over 1000 ms), starting one second later.
     */
    fun updateUI() {
        //ＶＰＮ起動の状態を確認ＯＦＦなら
        if (!prefs!!.getBoolean("vpn_enabled", false)) {
            Companion.fab_color_change_off()
        }else{
            Companion.fab_color_change_on()
        }
        val animatorSet = AnimatorSet()
        val scaleXAnimator = ObjectAnimator.ofFloat(fab, "scaleX", 1f, 1.5f, 1f, 1.5f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(fab, "scaleY", 1f, 1.5f, 1f, 1.5f, 1f)

        animatorSet.apply {
            play(scaleXAnimator).with(scaleYAnimator)
            duration = 1000
        }
        // Handler() binds to the calling thread's looper; layout_set runs on the main thread, so
        // the animation starts there.
        Handler().postDelayed({ animatorSet.start() }, 1000)
    }

    fun getDeviceModel(): String {
        return Build.MODEL
    }

    /**
     * Shows the VPN explanation only while first_start_vpn is false. It stores vpn_permission_disc
     * as true at once, so later onResume calls skip this dialog and request the permission
     * directly. Its OK button calls VpnService.prepare: a non-null intent opens the system prompt
     * through vpnActivityResult, and null means the permission is already held.
     */
    fun vpn_setsumei_alert_dialog() {
        try {
            if (!prefs!!.getBoolean("first_start_vpn", false)) {
                val editor = prefs!!.edit()
                editor.putBoolean("vpn_permission_disc", true)
                editor.apply()

                val customLayout =
                    LayoutInflater.from(this)
                        .inflate(R.layout.custom_alert_content, null)

                // カスタムレイアウトのViewを取得
                val alertImageView = customLayout.findViewById<ImageView>(R.id.image_content)
                val alertTitleView = customLayout.findViewById<TextView>(R.id.title_content)
                val alertMessageView = customLayout.findViewById<TextView>(R.id.message_content)
                alertImageView.setImageResource(R.drawable.protect)
                alertTitleView.text = getString(R.string.adb22_2)
                alertMessageView.text = getString(R.string.adb22)

                // Non-cancelable and kept in dialog, which onResume checks so it does not open the
                // system prompt while this dialog is up.
                dialog = android.app.AlertDialog.Builder(
                    this@AdsStopActivity,
                    R.style.MyDialogStyle
                )
                    .setView(customLayout)  // カスタムレイアウトを設定
                    .setCancelable(false)
                    .setPositiveButton("OK") { _, _ ->
                        // VpnService パーミッションを要求
                        val intent = VpnService.prepare(this@AdsStopActivity)
                        if (intent != null) {
                            // 権限許可を求めるダイアログを表示
                            vpnActivityResult.launch(intent)
                        } else {
                            // 権限が既に許可されている場合
                            handleVpnResult(RESULT_OK)
                        }
                    }
                    .create()
                dialog!!.show()
                dialog?.window?.apply {
                    setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,  // 横幅をウィンドウに合わせる
                        ViewGroup.LayoutParams.WRAP_CONTENT  // 高さを内容に合わせる
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Runs on a background thread. The home app's package counts if its preference key is true,
     * and so does each launcher activity of another package whose key is true. The total is stored as
     * selected_app and shown with the adb220 suffix; for example, 3 selected gives "3 " followed
     * by adb220. Failures keep whatever was counted so far in this thread, and nothing is posted
     * when the outer catch runs.
     */
    private fun countBlockedApps(handler: Handler) {
        try {
            var selectedAppCount = 0

            // カウント済みパッケージの一覧
            val countedPackages = mutableListOf<String>()

            // ホームアプリの取得
            val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // MATCH_DEFAULT_ONLY returns the activity that handles the home intent by default, or
            // null when none resolves; the let below skips null.
            val homeResolveInfo = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            // The home package goes into countedPackages first so the launcher loop below does not
            // count it a second time.
            homeResolveInfo?.activityInfo?.packageName?.let { homePackage ->
                countedPackages.add(homePackage)
                if(prefs!!.getBoolean(homePackage,false)){
                    selectedAppCount++
                }
            }

            // ランチャーアプリの取得
            val launcherIntent = Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            val launcherApps = packageManager.queryIntentActivities(launcherIntent, 0)
                .sortedWith { app1, app2 ->
                    val label1 = app1.loadLabel(packageManager).toString()
                    val label2 = app2.loadLabel(packageManager).toString()
                    label1.compareTo(label2)
                }

            // Each app's failure is caught on its own, so one bad entry does not stop the count.
            launcherApps.forEach { app ->
                try {
                    val packageName = app.activityInfo.packageName
                    if (!countedPackages.contains(packageName) && prefs!!.getBoolean(packageName, false)) {
                        selectedAppCount++
                    }
                } catch (e: DeadSystemException) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                    System.gc()
                } catch (e: Exception) {
                    e.stackTrace
                }
            }

            // UIスレッドで直接更新
            handler.post {
                // Posted to the main looper, so the preference write and the text update run on
                // the UI thread; a failure there leaves the previous text.
                try {

                    // Prefsに保存（メインスレッドで実行）
                    prefs!!.edit().putInt("selected_app", selectedAppCount).apply()

                    // テキストの準備
                    val text = "$selectedAppCount ${getString(R.string.adb220)}"

                    // TextViewのテキストを更新
                    auto_switch_settings_text!!.text = text

                } catch (e: DeadSystemException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.stackTrace
                }
            }
        } catch (e: DeadSystemException) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            System.gc()
        } catch (e: Exception) {
            e.stackTrace
        }
    }
    /**
     * Handles the in-app update flow's result: any code other than RESULT_OK, including the user
     * cancelling, closes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // アップデートリクエストの結果を処理
        if (requestCode == REQUEST_CODE_IMMEDIATE_UPDATE) {
            if (resultCode != RESULT_OK) {

                // アップデートをキャンセルまたは失敗した場合はアプリを終了
                finish()
            }
        }
    }
    /**
     * Seeds defaults only for missing keys, so stored choices survive. When floating is missing,
     * limit_browser and isMigrated default to true; when it is already present, both default to
     * false, and a false isMigrated makes onResume start migrateDatabase. The view fields used
     * later are bound at the end.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        // ツールバーのセットアップ
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(R.layout.actionbar_layout)

        // クラス変数のセットアップ
        Companion.setContext(this)
        // Registers the application context and this instance before the companion's colour
        // methods can be reached through layout_set.
        Companion.setActivity(this)

        // プリファレンスのセットアップ
        prefs = this.getSharedPreferences(
            "app",
            Context.MODE_PRIVATE
        )
        val editor = prefs!!.edit()
        if (!prefs!!.contains("ipv4_only")) {
            editor.putBoolean("ipv4_only", false)
        }
        if (!prefs!!.contains("overlay_blocked")) {
            editor.putBoolean("overlay_blocked", false)
        }
        if (!prefs!!.contains("app_betsu")) {
            editor.putBoolean("app_betsu", false)
        }
        if (!prefs!!.contains("sleep_to_off")) {
            editor.putBoolean("sleep_to_off", true)
        }
        if (!prefs!!.contains("first_start_vpn")) {
            editor.putBoolean("first_start_vpn", false)
        }
        if (!prefs!!.contains("message")) {
            editor.putBoolean("message", false)
        }
        if (!prefs!!.contains("notifi_pattern")) {
            editor.putInt("notifi_pattern", 1)
        }
        if (!prefs!!.contains("reviewtime")) {
            // Both times are first-run timestamps in milliseconds; onResume compares rate_time
            // against now for the review prompt and for update331.
            editor.putLong("reviewtime", System.currentTimeMillis())
        }
        if (!prefs!!.contains("rate_time")) {
            editor.putLong("rate_time", System.currentTimeMillis())
        }
        if (!prefs!!.contains("log_save")) {
            editor.putBoolean("log_save", true)
        }
        if (!prefs!!.contains("floating")) {
            editor.putBoolean("floating", false)
            if (!prefs!!.contains("limit_browser")) {
                editor.putBoolean("limit_browser", true)
            }
            if (!prefs!!.contains("isMigrated")) {
                editor.putBoolean("isMigrated", true)
            }
        } else {
            if (!prefs!!.contains("limit_browser")) {
                editor.putBoolean("limit_browser", false)
            }
            if (!prefs!!.contains("isMigrated")) {
                editor.putBoolean("isMigrated", false)
            }
        }
        // One apply for all defaults, so they are written as a single batch.
        editor.apply()

        // レイアウトコンポーネントのセットアップ
        log_switch = findViewById<ImageView>(R.id.log_switch)
        // From here on layout_set, show_log and the dialog code can use these fields.
        layout20 = findViewById(R.id.layout20)
        layout12 = findViewById(R.id.layout12)
        auto_switch_settings_text = findViewById(R.id.auto_switch_settings_text)
        date_text = findViewById(R.id.date_text)
        block_text = findViewById(R.id.block_text)
        traffic_text = findViewById(R.id.traffic_text)
        today_block_text = findViewById(R.id.today_block_text)
        today_traffic_text = findViewById(R.id.today_traffic_text)
        shortcut_layout = findViewById(R.id.shortcut_layout)
        auto_save_text = findViewById(R.id.auto_save_text)
        top_message = findViewById(R.id.top_message)
        fab = findViewById(R.id.fab)
        layout1 = findViewById(R.id.layout1)
        power_text = findViewById(R.id.power_text)
        onoff1 = findViewById(R.id.onoff1)
        layout1_2 = findViewById(R.id.layout1_2)
        notification_text_2 = findViewById(R.id.notification_text_2)
        layout5_2 = findViewById(R.id.layout5_2)
        message_text_2 = findViewById(R.id.message_text_2)
        onoff5_2 = findViewById(R.id.onoff5_2)
        layout2_3 = findViewById(R.id.layout2_3)
        layout3_3 = findViewById(R.id.layout3_3)
        layout7 = findViewById(R.id.layout7)
        message_text_7 = findViewById(R.id.message_text_7)
        onoff7 = findViewById(R.id.onoff7)
        layout8 = findViewById(R.id.layout8)
        floating_text = findViewById(R.id.floating_text)
        onoff8 = findViewById(R.id.onoff8)
        layout9 = findViewById(R.id.layout9)
        overlay_blocked_text = findViewById(R.id.overlay_blocked_text)
        onoff9 = findViewById(R.id.onoff9)
        layout10 = findViewById(R.id.layout10)
        message_text_10 = findViewById(R.id.message_text_10)
        onoff10 = findViewById(R.id.onoff10)
        pro = findViewById(R.id.pro)
        pro_button = findViewById(R.id.pro_button)
        top_message_text = findViewById(R.id.top_message_text)
    }
    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Dismisses the expiry dialog so its window is not left attached to a destroyed activity, and
     * cancels a server selection that is still running.
     */
    public override fun onDestroy() {
        // Cancelling job stops any coroutine launched in scope, the server selection included.
        super.onDestroy()
        job.cancel()
        // アクティブなダイアログを解除
        alertDlg7?.dismiss()
    }

    /**
     * Stores the new intent's extras in fields rather than replacing getIntent(); onResume, which
     * follows onNewIntent, reads click_action. A null intent makes !! throw, which is caught, so
     * the fields keep their previous values.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        try {
            trial_limit=intent!!.getBooleanExtra("trial_limit",false)
        }catch(e1: Exception){
            e1.stackTrace
        }
        try {
            click_action=intent!!.getStringExtra("click_action")
        }catch(e1: Exception){
            e1.stackTrace
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Refund guide: dialog_button2 closes it, and dialog_button3 closes it and opens the
            // detailed feedback email.
            R.id.action_refund -> {
                val view = LayoutInflater.from(this).inflate(R.layout.dialog_refund_setsumei,null)
                val alertDlg =
                    AlertDialog.Builder(this,R.style.MyDialogStyle).setView(view).create()
                view.findViewById<LinearLayout>(R.id.dialog_button2).setOnClickListener {
                    alertDlg.dismiss()
                }
                view.findViewById<LinearLayout>(R.id.dialog_button3).setOnClickListener {
                    alertDlg.dismiss()
                    sendDetailedFeedbackEmail()
                }
                alertDlg.show()
                alertDlg.window?.apply {
                    setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,  // 横幅をウィンドウに合わせる
                        ViewGroup.LayoutParams.WRAP_CONTENT  // 高さを内容に合わせる
                    )
                }
                true
            }
            R.id.action_share -> {
                try {
                    val intent = Intent()
                    intent.setAction(Intent.ACTION_SEND)
                    // Shares the app name and, on the next line, this package's store link through
                    // a chooser titled with te300.
                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        """${resources.getText(R.string.app)}
https://play.google.com/store/apps/details?id=$packageName"""
                    )
                    intent.setType("text/plain")
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(
                        Intent.createChooser(
                            intent,
                            resources.getText(R.string.te300)
                        )
                    )
                } catch (e1: Exception) {
                    e1.stackTrace
                }
                true
            }
            R.id.action_contact -> {
                sendFeedbackEmail()
                true
            }
            R.id.action_log -> {
                try {
                    val intent = Intent(this, AppListBlockLogActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e1: Exception) {
                    e1.stackTrace
                }
                true
            }
            R.id.action_policy -> {
                val intent = Intent(this@AdsStopActivity, PrivacyActivityNew::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                true
            }
            R.id.action_qa -> {
                try {
                    val intent = Intent(this@AdsStopActivity, QaA2Activity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e1: Exception) {
                    e1.stackTrace
                }
                true
            }
            // Shows a fixed message from u1 and u2; it does not query for updates.
            R.id.action_update -> {
                val builder = android.app.AlertDialog.Builder(this,R.style.MyDialogStyle)
                builder.setTitle(getString(R.string.u1))
                builder.setMessage(getString(R.string.u2))
                builder.setPositiveButton("OK") { di, i -> di.dismiss() }
                val dlg = builder.create()
                dlg.show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    public override fun onPause() {
        super.onPause()

        // Handlerのコールバックをクリーンアップ
        try {
            // Removes the pending uninstall check, so a paused screen does not call recreate.
            if(handler != null && handlerRunnable != null) {
                handler!!.removeCallbacks(handlerRunnable!!)
            }
        } catch (e: Exception) {
            e.stackTrace
        }
    }

    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        // メニュー項目の可視性を設定
        menu.findItem(R.id.action_share).setVisible(true)
        // Both items are shown unconditionally.
        menu.findItem(R.id.action_refund).setVisible(true)
        return true
    }

    /**
     * Picks one path per resume: open the click_action store page and finish; turn the VPN on
     * after exception_check and finish; block on the installed trial app; redirect to
     * MP_PermissionActivity for missing permissions and finish; or build the screen with
     * layout_set and run the start-up checks. The migration check runs before all but the first of
     * these.
     */
    public override fun onResume() {
        super.onResume()
        // click_action is not cleared here, and finish() follows the launch.
        if(click_action != null) {
            try {
                // Google Playストアで指定のアプリを開く
                val uri = android.net.Uri.parse("market://details?id=$click_action")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            } catch(e:Exception) {
                e.stackTrace
            }
        }else {
            // 初回に古いデータから新しいデータにデータを移行
            val appPrefs = getSharedPreferences("app", Context.MODE_PRIVATE)
            val isMigrated = appPrefs.getBoolean("isMigrated",false)
            // isMigrated is false when onCreate found the floating key already present, or when
            // other code stored false.
            if(!isMigrated){
                lifecycleScope.launch {
                    migrateDatabase()
                }
            }
            // exception_check is cleared before acting, so this path runs once per flag. It
            // requests VPN permission if needed, sends Command.START to AdStopService and
            // finishes.
            if(prefs!!.getBoolean("exception_check",false)){
                val editor = prefs!!.edit()
                editor.putBoolean("exception_check", false)
                editor.apply()
                try {
                    // VPN接続を許可するダイアログを出す
                    val vpnIntent = VpnService.prepare(this)
                    if (vpnIntent != null) {
                        // 権限許可を求めるダイアログを表示
                        vpnActivityResult.launch(vpnIntent)
                    } else {
                        // 権限が既に許可されている場合
                        handleVpnResult(RESULT_OK)
                    }
                }catch (e:Exception) {
                    e.stackTrace
                }
                val intent = Intent(this@AdsStopActivity, AdStopService::class.java)
                intent.putExtra("COMMAND", Command.START.ordinal)
                startForegroundService(intent)
                finish()
            }else {
                // トライアルアプリのインストール確認
                val trialAppInstalled = isTrialAppInstalled(packageManager)
                if (trialAppInstalled) {
                    try {
                        // Non-cancelable; its button opens the system uninstall screen for the
                        // trial package.
                        val customFragmentDialogTrialAlert = android.app.AlertDialog.Builder(this,R.style.MyDialogStyle)
                                .setMessage(getString(R.string.adb306))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.adb307)) { _, _ ->
                                    val uninstallIntent = Intent(Intent.ACTION_DELETE).apply {
                                        data =
                                            android.net.Uri.parse("package:jp.gartenia.android.trial2_ad_blocker")
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    }
                                    startActivity(uninstallIntent)
                                }
                                .show()
                        // アンインストール完了のチェックを開始
                        handler = Handler(Looper.getMainLooper())
                        // Checks every 500 ms; once the trial package is gone, the dialog is
                        // dismissed and the activity recreated, which runs onResume again along
                        // the normal path.
                        handlerRunnable = Runnable {
                            val isInstalledNow = isTrialAppInstalled(packageManager)
                            if (!isInstalledNow) {
                                customFragmentDialogTrialAlert.dismiss()
                                recreate() // アンインストールが完了したら自身を再起動
                            } else {
                                // アンインストールがまだ完了していない場合、再度チェックをスケジュール
                                handler!!.postDelayed(handlerRunnable!!, 500)
                            }
                        }
                        handler!!.postDelayed(handlerRunnable!!, 500)
                        // Dismissing the dialog removes any pending check.
                        customFragmentDialogTrialAlert.setOnDismissListener {
                            handler!!.removeCallbacks(handlerRunnable!!)
                        }
                    } catch (e1: Exception) {
                        e1.stackTrace
                    }
                } else {
                    // オーバーレイと通知の権限が必要か確認
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && MP_Common.check_need_permission(
                            this,
                            true,
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            "",
                            true
                        )
                    ) {
                        // On API 33 and later the check is made with its last argument true and
                        // the redirect also asks for notifications; below API 33, or when that
                        // check passes, the overlay-only check that follows decides.
                        val intent =
                            Intent(this@AdsStopActivity, MP_PermissionActivity::class.java)
                        intent.putExtra("overlay", true)
                        intent.putExtra("overlay_desc", getString(R.string.adb36))
                        intent.putExtra("notification", true)
                        intent.putExtra("notification_desc", getString(R.string.mp_setsumei_notification))
                        intent.putExtra(
                            "class_name",
                            "jp.gartenia.android.ad_blocker.AdsStopActivity"
                        )
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                    } else if (MP_Common.check_need_permission(
                            this,
                            true,
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            "",
                            false
                        )
                    ) {
                        val intent =
                            Intent(this@AdsStopActivity, MP_PermissionActivity::class.java)
                        intent.putExtra("overlay", true)
                        intent.putExtra("overlay_desc", getString(R.string.adb36))
                        intent.putExtra(
                            "class_name",
                            "jp.gartenia.android.ad_blocker.AdsStopActivity"
                        )
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                    } else {
                        // Reached only when no redirect happened. layout_set binds every row, and
                        // startBlockedAppCount counts selected apps in the background.
                        layout_set()

                        // 選択済みアプリ数の集計を開始
                        startBlockedAppCount()

                        // 無料試用期限が切れている場合の処理
                        if (Common.isTrialTimeOut(this)) {
                            // Same expiry handling as the main button's, so an expired trial is
                            // stopped even without a tap.
                            val editor = prefs!!.edit()
                            editor.putBoolean("app_betsu", false)
                            editor.putBoolean("vpn_enabled", false)
                            editor.putInt("notifi_pattern", 3)
                            editor.apply()
                            startForegroundService(
                                Intent(this@AdsStopActivity, StopService::class.java)
                            )
                            alertdialog7()
                        } else {
                            // The first time, the explanation dialog is shown; afterwards
                            // permission is requested directly unless that dialog is still on
                            // screen.
                            if (!prefs!!.getBoolean("vpn_permission_disc", false)) {
                                // VPN 許可画面を表示する
                                vpn_setsumei_alert_dialog()
                            } else try {
                                if (dialog != null) {
                                    if (!dialog!!.isShowing) {
                                        // VpnService パーミッションを要求
                                        val intent = VpnService.prepare(this)
                                        if (intent != null) {
                                            // 権限許可を求めるダイアログを表示
                                            vpnActivityResult.launch(intent)
                                        } else {
                                            // 権限が既に許可されている場合
                                            handleVpnResult(RESULT_OK)
                                        }
                                    }
                                } else {
                                    // VpnService パーミッションを要求
                                    val intent = VpnService.prepare(this)
                                    if (intent != null) {
                                        // 権限許可を求めるダイアログを表示
                                        vpnActivityResult.launch(intent)
                                    } else {
                                        // 権限が既に許可されている場合
                                        handleVpnResult(RESULT_OK)
                                    }
                                }
                            } catch (e1: Exception) {
                                e1.stackTrace
                            }

                            // VPN 開始と通知パネル開始　
                            if (prefs!!.getBoolean("vpn_enabled", false)) {
                                // AdStopService gets Command.START only if it is not already
                                // running; with vpn_enabled false and notifi_pattern 1 it gets
                                // Command.NOTIFI instead.
                                if (!Common.isServiceRunning(this, "AdStopService")) {
                                    val intent =
                                        Intent(this@AdsStopActivity, AdStopService::class.java)
                                    intent.putExtra("COMMAND", Command.START.ordinal)
                                    startForegroundService(intent)
                                }
                            } else if (prefs!!.getInt("notifi_pattern", 1) == 1) {
                                val intent = Intent(this@AdsStopActivity, AdStopService::class.java)
                                intent.putExtra("COMMAND", Command.NOTIFI.ordinal)
                                startForegroundService(intent)
                            }

                            // レビューアラートダイアログの表示処理
                            // まだ表示しておらず、3時間経過した場合
                            if (!prefs!!.getBoolean("rate_zumi2", false)) {
                                if (prefs!!.getLong("rate_time", 0) < System.currentTimeMillis() - 10800000) {
                                    val editor = prefs!!.edit()
                                    // Stored before the dialog opens, so the review is offered
                                    // once even if the dialog is closed without a choice; the wait
                                    // is 10800000 ms, three hours past rate_time.
                                    editor.putBoolean("rate_zumi2", true)
                                    editor.apply()
                                    review_alert_dialog()
                                }
                            }
                            // Each resume with limit_browser on forces app_betsu off, so
                            // DetectService below is started only when the browser limit is off.
                            if(prefs!!.getBoolean("limit_browser",true)){
                                val editor = prefs!!.edit()
                                editor.putBoolean("app_betsu", false)
                                editor.apply()
                            }
                            // 必ずやる処理
                            if (prefs!!.getBoolean("app_betsu", false)) {
                                // Started only if not already running, like the floating and
                                // overlay services below.
                                if(!Common.isServiceRunning(this, "DetectService"))
                                    startForegroundService(
                                        Intent(
                                            this@AdsStopActivity,
                                            DetectService::class.java
                                        )
                                    )
                            }
                            // フローティングを表示
                            if (!Common.isServiceRunning(this, "FloatingService") && prefs!!.getBoolean("floating",false)) {
                                startForegroundService(
                                    Intent(
                                        this@AdsStopActivity,
                                        FloatingService::class.java
                                    )
                                )
                            }
                            // オーバーレイでブロック済みアプリをブロックする
                            if (!Common.isServiceRunning(this, "OverlayBlockedService") && prefs!!.getBoolean("overlay_blocked",false)) {
                                startForegroundService(
                                    Intent(
                                        this@AdsStopActivity,
                                        OverlayBlockedService::class.java
                                    )
                                )
                            }
                            try {
                                // サーバー選択を非同期で実行
                                if(!server_checking) {
                                    server_checking = true
                                    scope.launch {
                                        val servers =
                                            serverSelector.selectBestServers()
                                        server_checking = false
                                        prefs = this@AdsStopActivity.getSharedPreferences(
                                            "app",
                                            Context.MODE_PRIVATE
                                        )
                                        val editor = prefs!!.edit()
                                        // The first four results become best_server to
                                        // best_server4; missing positions are stored as empty
                                        // strings, so with two results best_server3 and
                                        // best_server4 are cleared.
                                        editor.putString("best_server", servers.getOrNull(0) ?: "")
                                        editor.putString("best_server2", servers.getOrNull(1) ?: "")
                                        editor.putString("best_server3", servers.getOrNull(2) ?: "")
                                        editor.putString("best_server4", servers.getOrNull(3) ?: "")
                                        editor.apply()
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            //アプリ内アップデートチェック
                            checkForAppUpdate()
                            // update331 is set to true only while rate_time lies within the last
                            // 20000 ms (20 seconds).
                            if(prefs!!.getLong("rate_time",0)<System.currentTimeMillis()- 20000L){
                                prefs!!.getBoolean("update331",false)
                            }else{
                                val editor =prefs!!.edit()
                                editor.putBoolean("update331",true)
                                editor.apply()
                            }
                            // usage_mati marks a return from the usage-permission screen opened by
                            // the app-by-app row; it is cleared, and alertdialog_auto_save appears
                            // only if the permission check now passes.
                            if(prefs!!.getBoolean("usage_mati",false)) {
                                val editor = prefs!!.edit()
                                editor.putBoolean("usage_mati", false)
                                editor.apply()
                                if(!MP_Common.check_need_permission(this, false, true, false, false, false,false,false,false,"",false)) {

                                    // アラート２を表示
                                    alertdialog_auto_save()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Counts selected apps on a one-shot thread; the main-looper handler carries the result back
     * so countBlockedApps can update the preference and the text on the UI thread. shutdown() lets
     * the task finish and then ends the thread.
     */
    fun startBlockedAppCount() {
        val handler = Handler(Looper.getMainLooper()) // UIスレッドと通信するためのHandler
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            countBlockedApps(handler) // 選択済みアプリ数を数えるメソッドを呼び出す
        }
        executor.shutdown()
    }
    /**
     * Review dialog: the feedback button opens the feedback email, the store button opens this
     * app's store page, and both, like the close icon, dismiss it. Being cancelable, back also
     * closes it.
     */
    fun review_alert_dialog() {
        // すでにダイアログが表示されている場合は何もしない
        if (reviewDialog?.isShowing == true) return

        // カスタムビューをインフレートします
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_review, null)

        // ダイアログを構築します
        reviewDialog = android.app.AlertDialog.Builder(this,R.style.MyDialogStyle)
            .setView(view)
            .setCancelable(true) // ダイアログを閉じられるようにする
            .create()

        // カスタムビューから各コンポーネントを参照
        val feedbackButton = view.findViewById<LinearLayout>(R.id.dialog_button2)
        val storeButton = view.findViewById<LinearLayout>(R.id.dialog_button3)
        val closeButton = view.findViewById<ImageView>(R.id.close)

        // フィードバックメールを送信
        feedbackButton.setOnClickListener {
            sendFeedbackEmail()
            reviewDialog?.dismiss() // ダイアログを閉じる
        }

        // ストアのアプリページを開く
        storeButton.setOnClickListener {
            try {
                val uri = android.net.Uri.parse("market://details?id=$packageName")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                e.stackTrace
            }
            reviewDialog?.dismiss() // ダイアログを閉じる
        }

        // 閉じるボタンをクリックしたときの処理
        closeButton.setOnClickListener {
            reviewDialog?.dismiss() // ダイアログを閉じる
        }

        // ダイアログを表示
        reviewDialog?.show()

        // ダイアログのレイアウトサイズを指定
        reviewDialog?.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,  // 横幅をウィンドウに合わせる
                ViewGroup.LayoutParams.WRAP_CONTENT  // 高さを内容に合わせる
            )
        }
    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false; any other exception also gives false.
     */
    fun isTrialAppInstalled(packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo("jp.gartenia.android.trial2_ad_blocker", 0)
            true
        } catch (e: Exception) {
            false
        }
    }
    /**
     * Notification-panel picker. Each choice stores its pattern (select1 → 1, select1_2 → 4,
     * select3 → 3), updates the activity's notification_text_2 found through requireActivity,
     * starts NotifiService and closes the dialog.
     */
    class CustomDialog6_2 : DialogFragment() {
        var dialog6_2: Dialog? = null
        var select1: LinearLayout? = null
        var select1_2: LinearLayout? = null
        var select3: LinearLayout? = null
        var select1_img: RadioButton? = null
        var select1_2_img: RadioButton? = null
        var select3_img: RadioButton? = null
        var img: ImageView? = null
        private var prefs: SharedPreferences? = null
        var select4: LinearLayout? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            prefs = requireActivity().getSharedPreferences(
                "app",
                Context.MODE_PRIVATE
            )
            dialog6_2 = Dialog(requireActivity())
            // requestFeature has to be called before setContentView adds content, otherwise the
            // window throws.
            dialog6_2!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            dialog6_2!!.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            dialog6_2!!.setContentView(R.layout.dialog_notifi_select_new)
            // Transparent background so only the layout's own drawing shows, without the default
            // dialog frame.
            dialog6_2!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // View
            val notificationText =
                requireActivity().findViewById<TextView>(R.id.notification_text_2)
            img = dialog6_2!!.findViewById(R.id.img)
            select1 = dialog6_2!!.findViewById(R.id.select1)
            select1_2 = dialog6_2!!.findViewById(R.id.select1_2)
            select3 = dialog6_2!!.findViewById(R.id.select3)
            select1_img = dialog6_2!!.findViewById(R.id.select1_img)
            select1_2_img = dialog6_2!!.findViewById(R.id.select1_2_img)
            select3_img = dialog6_2!!.findViewById(R.id.select3_img)
            select4 = dialog6_2!!.findViewById(R.id.select4)
            // Radio state is preset from notifi_pattern: 1 checks select1_img, 3 checks
            // select3_img, 4 checks select1_2_img; any other value, such as 2, leaves the buttons
            // as laid out.
            if (prefs!!.getInt("notifi_pattern", 1) == 1) {
                select1_img!!.isChecked = true
                select1_2_img!!.isChecked = false
                select3_img!!.isChecked = false
            }
            if (prefs!!.getInt("notifi_pattern", 1) == 3) {
                select3_img!!.isChecked = true
                select1_img!!.isChecked = false
                select1_2_img!!.isChecked = false
            }
            if (prefs!!.getInt("notifi_pattern", 1)== 4) {
                select3_img!!.isChecked = false
                select1_img!!.isChecked = false
                select1_2_img!!.isChecked = true
            }
            select1!!.setOnClickListener {

                // 通知パターン１
                val editor = prefs!!.edit()
                editor.putInt("notifi_pattern", 1)
                editor.apply()
                select1_img!!.isChecked = true
                select1_2_img!!.isChecked = false
                select3_img!!.isChecked = false
                notificationText.text = getString(R.string.te16)
                try {
                    requireActivity().startForegroundService(
                        Intent(
                            requireActivity().applicationContext,
                            NotifiService::class.java
                        )
                    )
                } catch (e: java.lang.Exception) {
                    e.stackTrace
                }
                dismiss()
            }
            select1_2!!.setOnClickListener {

                // 通知パターン４
                val editor = prefs!!.edit()
                editor.putInt("notifi_pattern", 4)
                editor.apply()
                select3_img!!.isChecked = false
                select1_img!!.isChecked = false
                select1_2_img!!.isChecked = true
                notificationText.text = getString(R.string.adb37)
                try {
                    requireActivity().startForegroundService(
                        Intent(
                            requireActivity().applicationContext,
                            NotifiService::class.java
                        )
                    )
                } catch (e: java.lang.Exception) {
                    e.stackTrace
                }
                dismiss()
            }
            select3!!.setOnClickListener {

                // 通知パターン３
                val editor = prefs!!.edit()
                editor.putInt("notifi_pattern", 3)
                editor.apply()
                select3_img!!.isChecked = true
                select1_img!!.isChecked = false
                select1_2_img!!.isChecked = false
                notificationText.text = getString(R.string.te17)
                try {
                    requireActivity().startForegroundService(
                        Intent(
                            requireActivity().applicationContext,
                            NotifiService::class.java
                        )
                    )
                } catch (e: java.lang.Exception) {
                    e.stackTrace
                }
                dismiss()
            }
            // select4 only closes the dialog and stores nothing.
            select4!!.setOnClickListener { view: View? -> dismiss() }
            return dialog6_2!!
        }
    }
    /**
     * Widget guide: an untitled full-screen dialog with a transparent background whose only button
     * closes it.
     */
    class CustomDialog8 : DialogFragment() {
        var dialog_button2: LinearLayout? = null
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog8 = Dialog(requireActivity())
            dialog8.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            dialog8.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            dialog8.setContentView(R.layout.dialog_widget_setsumei)
            dialog8.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog_button2 = dialog8.findViewById(R.id.dialog_button2)
            dialog_button2!!.setOnClickListener {
                dismiss()
            }
            return dialog8
        }
    }
    /**
     * Quick-panel guide built the same way as CustomDialog8, with one button that closes it.
     */
    class CustomDialog9 : DialogFragment() {
        var text: TextView? = null
        var dialog_button2: LinearLayout? = null
        var quick_img: ImageView? = null
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog9 = Dialog(requireActivity())
            dialog9.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            dialog9.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            dialog9.setContentView(R.layout.dialog_quick_panel_setsumei)
            dialog9.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog_button2 = dialog9.findViewById(R.id.dialog_button2)
            text = dialog9.findViewById(R.id.text)
            quick_img = dialog9.findViewById(R.id.quick_img)

            dialog_button2!!.setOnClickListener {
                dismiss()
            }
            return dialog9
        }
    }
}
/**
 * Builds a vertical list with one row per resolved browser activity, each an icon and label, and
 * inserts it right after browserText in that view's parent. Sizes are in dp: 26 dp icons and an 8
 * dp gap, for example 52 px and 16 px at density 2.0. Each dialog opening inflates a new layout,
 * so rows from an earlier opening never pile up. A browserText without a ViewGroup parent makes
 * the cast throw, and nothing is added.
 */
private fun showBrowserList(
    activity: AdsStopActivity,
    browserResolveInfos: List<ResolveInfo>,
    browserPackages: Set<String>,
    browserText: TextView
) {
    try {
        // 親レイアウト (LinearLayout) を作成
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }

        // アイコンサイズとマージンを動的に設定
        val iconSize = (26 * activity.resources.displayMetrics.density).toInt()
        val labelMargin = (8 * activity.resources.displayMetrics.density).toInt()

        // ブラウザアプリをループで処理
        for (info in browserResolveInfos) {
            val packageName = info.activityInfo.packageName

            if (packageName in browserPackages) {
                // アイコンを取得
                val icon = info.activityInfo.loadIcon(activity.packageManager)
                // アプリ名を取得
                val label = info.activityInfo.loadLabel(activity.packageManager).toString()

                // 横に並べるレイアウトを作成
                val itemLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL // アイコンとラベルを垂直方向に揃える
                }

                // ImageView を作成
                val imageView = ImageView(activity).apply {
                    setImageDrawable(icon)
                    layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
                }

                // TextView を作成
                val textView = TextView(activity).apply {
                    text = label
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    setTextColor(ContextCompat.getColor(activity, R.color.dialog_textColor))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = labelMargin // アイコンとテキスト間のマージンを追加
                    }
                }

                // ImageView と TextView をレイアウトに追加
                itemLayout.addView(imageView)
                itemLayout.addView(textView)

                // アイテムレイアウトを親レイアウトに追加
                layout.addView(itemLayout)
            }
        }

        // テキストの直後にレイアウトを追加
        val parent = browserText.parent as ViewGroup
        // indexOfChild + 1 places the list directly below the text; when browserText is the last
        // child, the list is appended at the end.
        parent.addView(layout, parent.indexOfChild(browserText) + 1)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
