/*
 * Shows a draggable floating counter over other apps, but only while the VPN is enabled. The
 * counter displays today's total read through MyDatabaseHelperNew. If "vpn_enabled" is false,
 * onStartCommand stops the service at once. Otherwise, the first start builds the overlay,
 * restores its position from "overlay_params_x/y", fills the counter and attaches a touch listener
 * that drags the overlay or, on a tap, opens AppListBlockLogActivity. Later starts only react to
 * the "update_count" and "close_anim" extras. Its position keys are separate from
 * FloatingService's, so the two overlays are placed independently.
 */
package jp.gartenia.android.ad_blocker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class OverlayBlockedService extends Service {


    /**
     * Set by close(); while true, drag moves are ignored.
     */
    public boolean isClosing = false;

    public Context context;
    public RelativeLayout animButton;
    public View overlayView = null;

    public WindowManager windowManager = null;
    public WindowManager.LayoutParams layoutParams = null;
    public LayoutInflater inflater = null;
    public Point screenSize = null;

    public TextView countText;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Re-clamps the saved position to the new half-screen limits, for example after rotation. It
     * acts only once both position keys exist and the overlay has been built.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (getPrefs(OverlayBlockedService.this).contains("overlay_params_x")) {
                if (getPrefs(OverlayBlockedService.this).contains("overlay_params_y")) {
                    if (overlayView != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        halfHeight = metrics.heightPixels / 2;
                        halfWidth = metrics.widthPixels / 2;
                        if (getPrefs(OverlayBlockedService.this).contains("overlay_params_x")) {
                            // Example: with a 1080-pixel-wide display, halfWidth is 540, so a
                            // saved x of -800 becomes -540.
                            layoutParams.x = Math.max(-halfWidth, Math.min(halfWidth, getPrefs(OverlayBlockedService.this).getInt("overlay_params_x", 0)));
                            layoutParams.y = Math.max(-halfHeight, Math.min(halfHeight, getPrefs(OverlayBlockedService.this).getInt("overlay_params_y", 0)));
                            windowManager.updateViewLayout(overlayView, layoutParams);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Throws when no overlay was added, for instance when the service stopped because the
            // VPN was off; the catch absorbs it.
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();

        }


    }

    /**
     * Null until onStartCommand assigns it, so getPrefs returns null before the first start.
     */
    public SharedPreferences prefs = null;

    public static SharedPreferences getPrefs(OverlayBlockedService parent) {
        return parent.prefs;
    }

    /**
     * Holds the last values read from the "update_count" and "close_anim" extras.
     */
    public boolean updateCount = false;
    public boolean closeAnim = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        context = this;
        // Must come before the VPN check: even a start that immediately stops itself must call
        // startForeground when it was launched through startForegroundService.
        startForeground(Common.NOTIFI_REFRESH_ID, Common.get_notifi_refresh(this).build());

        try {

            this.prefs = getSharedPreferences("app", Context.MODE_PRIVATE);

            // The overlay exists only while the VPN is enabled; otherwise the else branch stops
            // the service.
            if (getPrefs(OverlayBlockedService.this).getBoolean("vpn_enabled", false)) {

                // A null inflater marks the first start, so the window is added only once per
                // service instance.
                if (inflater == null) {
                    try {
                        inflater = LayoutInflater.from(this);
                    } catch (Exception e) {
                        e.getStackTrace();

                    }

                    try {
                        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        Point p = new Point();
                        windowManager.getDefaultDisplay().getSize(p);
                        screenSize = p;
                    } catch (Exception e) {
                        e.getStackTrace();

                    }

                    try {
                        // A non-focusable overlay window; FLAG_NOT_TOUCH_MODAL lets touches
                        // outside it reach the app below.
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                , PixelFormat.TRANSLUCENT
                        );
                        // CENTER gravity makes x and y offsets from the screen centre, hence the
                        // plus-or-minus half-screen clamps.
                        layoutParams.gravity = Gravity.CENTER;
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();

                    }

                    try {
                        overlayView = inflater.inflate(R.layout.overlay_blocked, null);
                    } catch (Exception e) {
                        e.getStackTrace();

                    }


                    try {
                        // Fails without the overlay permission; the service then stops and is not
                        // restarted by the system.
                        windowManager.addView(overlayView, layoutParams);
                    } catch (Exception e) {
                        e.getStackTrace();
                        stopSelf();
                        return START_NOT_STICKY;

                    }

                    try {
                        animButton = overlayView.findViewById(R.id.button1);
                        countText = overlayView.findViewById(R.id.count_text);
                    } catch (Exception e) {
                        e.getStackTrace();

                    }


                    // Restore the saved position, clamped to half the screen size
                    DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    halfHeight = metrics.heightPixels / 2;
                    halfWidth = metrics.widthPixels / 2;
                    // Only the x key is checked; a missing y key reads as 0.
                    if (getPrefs(OverlayBlockedService.this).contains("overlay_params_x")) {
                        layoutParams.x = Math.max(-halfWidth, Math.min(halfWidth, getPrefs(OverlayBlockedService.this).getInt("overlay_params_x", 0)));
                        layoutParams.y = Math.max(-halfHeight, Math.min(halfHeight, getPrefs(OverlayBlockedService.this).getInt("overlay_params_y", 0)));
                        windowManager.updateViewLayout(overlayView, layoutParams);
                    }
                    // Dragging moves the overlay and saves its position; a tap opens the block log
                    overlayView.setOnTouchListener(new View.OnTouchListener() {

                        // Layout position and raw touch point at ACTION_DOWN
                        public float downRawX, downRawY;
                        public int downLayoutX, downLayoutY;

                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {

                            // Returning true on ACTION_DOWN keeps MOVE and UP events coming to
                            // this listener.
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    downLayoutX = layoutParams.x;
                                    downLayoutY = layoutParams.y;
                                    downRawX = motionEvent.getRawX();
                                    downRawY = motionEvent.getRawY();
                                    return true;
                                case MotionEvent.ACTION_MOVE:
                                    float dx = motionEvent.getRawX() - downRawX, dy = motionEvent.getRawY() - downRawY;
                                    if (!isClosing) {
                                        // Moves of 20 pixels or less on both axes leave the
                                        // overlay in place. Past that, the full offset from the
                                        // press point applies, clamped to the half-screen bounds.
                                        if ((Math.abs(dx) > 20) || (Math.abs(dy) > 20)) {
                                            layoutParams.x = Math.max(-halfWidth, Math.min(halfWidth, downLayoutX + (int) dx));
                                            layoutParams.y = Math.max(-halfHeight, Math.min(halfHeight, downLayoutY + (int) dy));
                                            windowManager.updateViewLayout(overlayView, layoutParams);
                                        }
                                    }
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    // Example: releasing 30 px left of the press saves downLayoutX
                                    // - 30, clamped. A release within 20 px on both axes counts as
                                    // a tap.
                                    if ((Math.abs(motionEvent.getRawX() - downRawX) > 20) || (Math.abs(motionEvent.getRawY() - downRawY) > 20)) {
                                        try {
                                            SharedPreferences.Editor edit = getPrefs(OverlayBlockedService.this).edit();
                                            edit.putInt("overlay_params_x", Math.max(-halfWidth, Math.min(halfWidth, downLayoutX + (int) (motionEvent.getRawX() - downRawX))));
                                            edit.putInt("overlay_params_y", Math.max(-halfHeight, Math.min(halfHeight, downLayoutY + (int) (motionEvent.getRawY() - downRawY))));
                                            edit.apply();
                                        } catch (Exception e) {
                                            e.getStackTrace();

                                        }

                                    } else {
                                        // A tap opens the block log. Starting an activity from a
                                        // service needs FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK
                                        // drops whatever was already in that task. If the trial
                                        // check fails, TrialService is started instead unless it
                                        // is already running.
                                        if (!Common.isTrialTimeOut(context)) {
                                            Intent i = new Intent(getApplicationContext(), AppListBlockLogActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                        } else {
                                            if (!Common.isServiceRunning(context, "TrialService")) {
                                                startForegroundService(new Intent(context, TrialService.class));
                                            }
                                        }

                                    }

                                    return true;

                            }
                            return false;
                        }

                    });

                    // Fills the counter for the first display, before the delayed zoom-in runs.
                    updateCount();

                    startanim();

                }

                // Handled on every start including the first, so a first start that carries
                // "update_count" fills the counter twice.
                try {
                    if (intent != null) {
                        updateCount = intent.getBooleanExtra("update_count", false);
                        if (updateCount) {
                            updateCount();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();

                }

                try {
                    if (intent != null) {
                        closeAnim = intent.getBooleanExtra("close_anim", false);
                        if (closeAnim) {
                            closeanim();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();

                }
            } else {
                stopSelf();
            }

        } catch (Exception e) {
            e.getStackTrace();

        }

        // Returned even after stopSelf in the VPN-off branch. A sticky restart delivers a null
        // intent, which the extra checks allow for.
        return START_STICKY;
    }


    /**
     * Shows today's total only once "isMigrated" is set, and a dash otherwise. The read is posted
     * to the main thread. While getDb_new_Using reports true, it retries every 200 ms up to three
     * more times and then gives up, leaving the previous text. Example: if the database is busy on
     * the first two tries, the read happens on the third, about 400 ms later.
     */
    public void updateCount() {
        if (getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("isMigrated", false)) {
            Handler handler = new Handler();
            final MyApp app = (MyApp) getApplicationContext();
            handler.post(new Runnable() {
                // Retries left while the new database is busy
                public int remainingTicks = 3;

                @Override
                public void run() {
                    try {
                        if (!app.getDb_new_Using()) {
                            try {
                                int count = new MyDatabaseHelperNew(getApplicationContext()).getTotalInt3ForToday();
                                // countText is null if the first-start lookup failed; the
                                // surrounding catch absorbs that.
                                countText.setText(String.valueOf(count));
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }
                        } else {
                            if (remainingTicks > 0) {
                                remainingTicks--;
                                handler.postDelayed(this, 200);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                countText.setText("-");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Guards against stopping twice and freezes dragging once called.
     */
    public void close() {
        if (!isClosing) {
            isClosing = true;

            try {
                this.stopSelf();
            } catch (Exception e) {
                e.getStackTrace();

            }

        }

    }

    /**
     * After 50 ms, shows the button and zooms it in over 200 ms.
     */
    public void startanim() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animButton.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn)
                        .duration(200)
                        .playOn(animButton);
            }
        }, 50);
    }

    /**
     * The zoom-out starts after 1 ms and lasts 200 ms. stopSelf at 210 ms lets it finish before
     * onDestroy removes the view.
     */
    public void closeanim() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    YoYo.with(Techniques.ZoomOut)
                            .duration(200)
                            .playOn(animButton);
                } catch (Exception e) {
                    e.getStackTrace();

                }

            }
        }, 1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 210);
    }

    /**
     * Half the display size in pixels; it bounds layoutParams.x and y and the saved positions.
     */
    public int halfWidth = 0, halfHeight = 0;

}
