/*
 * Shows a draggable floating button over other apps while running as a foreground service, and
 * uses it to switch the VPN state. The first onStartCommand builds the overlay and restores its
 * saved position from the "app" preferences. It also attaches a touch listener that either drags
 * the button and saves its position or, on a tap, starts StartService or StopService depending on
 * "vpn_enabled". Later start commands reuse the overlay and only react to the "update_img" and
 * "close_anim" extras. onConfigurationChanged re-clamps the position to the new screen size, and
 * onDestroy removes the view.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class FloatingService extends Service {


    /**
     * Set once by close(); while true, drag moves are ignored.
     */
    public boolean isClosing = false;

    public Context context;
    public RelativeLayout animButton;
    public View overlayView = null;

    public WindowManager windowManager = null;
    public WindowManager.LayoutParams layoutParams = null;
    public LayoutInflater inflater = null;
    public Point screenSize = null;

    public ImageView shieldImage;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Recomputes the half-screen limits for the new display, for example after rotation, and
     * re-applies the saved position clamped to them. It does nothing until a position has been
     * saved and the overlay exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (getPrefs(FloatingService.this).contains("params_x")) {
                if (getPrefs(FloatingService.this).contains("params_y")) {
                    if (overlayView != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        halfHeight = metrics.heightPixels / 2;
                        halfWidth = metrics.widthPixels / 2;
                        if (getPrefs(FloatingService.this).contains("params_x")) {
                            // Example: after rotating to 2340 by 1080, halfWidth is 1170 and
                            // halfHeight is 540, so a saved y of 900 becomes 540.
                            layoutParams.x = Math.max(-halfWidth, Math.min(halfWidth, getPrefs(FloatingService.this).getInt("params_x", 0)));
                            layoutParams.y = Math.max(-halfHeight, Math.min(halfHeight, getPrefs(FloatingService.this).getInt("params_y", 0)));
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
            // Throws when no overlay was ever added; the catch absorbs it.
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();

        }


    }

    /**
     * Null until onStartCommand assigns it, so getPrefs returns null before the first start.
     */
    public SharedPreferences prefs = null;

    /**
     * Static accessor for the given instance's prefs field.
     */
    public static SharedPreferences getPrefs(FloatingService parent) {
        return parent.prefs;
    }

    /**
     * Holds the last values read from the "update_img" and "close_anim" extras.
     */
    public boolean updateImg = false;
    public boolean closeAnim = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        context = this;
        // Runs first and on every start, because a service launched with startForegroundService
        // must call startForeground promptly. The fixed id makes repeated calls replace one
        // notification.
        startForeground(Common.NOTIFI_REFRESH_ID, Common.get_notifi_refresh(this).build());

        try {

            this.prefs = getSharedPreferences("app", Context.MODE_PRIVATE);

            // A null inflater marks the first start; the window, its layout params and the touch
            // listener are created only then.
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
                    // A WRAP_CONTENT window that never takes focus. FLAG_NOT_TOUCH_MODAL lets
                    // touches outside it reach the app below. TYPE_APPLICATION_OVERLAY needs the
                    // draw-over-other-apps permission.
                    layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            , PixelFormat.TRANSLUCENT
                    );
                    // With CENTER gravity, x and y are offsets from the screen centre, which is
                    // why positions are clamped to plus or minus half the screen.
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
                    overlayView = inflater.inflate(R.layout.floating, null);
                } catch (Exception e) {
                    e.getStackTrace();

                }


                try {
                    // If the window cannot be added, for example without overlay permission, the
                    // service stops itself and asks not to be restarted.
                    windowManager.addView(overlayView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                    stopSelf();
                    return START_NOT_STICKY;

                }

                try {
                    animButton = overlayView.findViewById(R.id.button1);
                    shieldImage = overlayView.findViewById(R.id.img1);
                    // Picks the shield image for the current VPN state; updateIcon repeats the
                    // same choice later.
                    if (!getPrefs(FloatingService.this).getBoolean("vpn_enabled", false)) {
                        shieldImage.setImageResource(R.drawable.shield_with_background);
                    } else {
                        shieldImage.setImageResource(R.drawable.shield_with_background2);
                    }
                } catch (Exception e) {
                    e.getStackTrace();

                }


                // Restore the saved position, clamped to half the screen size
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                // Example: on a 1080 by 2340 screen, halfWidth is 540 and halfHeight is 1170, so a
                // saved x of 700 is placed at 540.
                halfHeight = metrics.heightPixels / 2;
                halfWidth = metrics.widthPixels / 2;
                // Only params_x is checked; a missing params_y reads as 0.
                if (getPrefs(FloatingService.this).contains("params_x")) {
                    layoutParams.x = Math.max(-halfWidth, Math.min(halfWidth, getPrefs(FloatingService.this).getInt("params_x", 0)));
                    layoutParams.y = Math.max(-halfHeight, Math.min(halfHeight, getPrefs(FloatingService.this).getInt("params_y", 0)));
                    windowManager.updateViewLayout(overlayView, layoutParams);
                }
                // Dragging moves the button and saves its position; a tap toggles the VPN
                overlayView.setOnTouchListener(new View.OnTouchListener() {

                    // Layout position and raw touch point at ACTION_DOWN
                    public float downRawX, downRawY;
                    public int downLayoutX, downLayoutY;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        // ACTION_DOWN must return true so this listener keeps receiving the
                        // following MOVE and UP events.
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
                                    // Moves of 20 pixels or less on both axes are ignored. Once
                                    // past that, the full offset from the press point applies, so
                                    // the button jumps to catch up with the finger.
                                    if ((Math.abs(dx) > 20) || (Math.abs(dy) > 20)) {
                                        layoutParams.x = Math.max(-halfWidth, Math.min(halfWidth, downLayoutX + (int) dx));
                                        layoutParams.y = Math.max(-halfHeight, Math.min(halfHeight, downLayoutY + (int) dy));
                                        windowManager.updateViewLayout(overlayView, layoutParams);
                                    }
                                }
                                return true;
                            case MotionEvent.ACTION_UP:
                                // The same 20-pixel test separates a drag, whose final clamped
                                // position is saved, from a tap. For example, releasing 12 px
                                // right and 5 px down of the press counts as a tap.
                                if ((Math.abs(motionEvent.getRawX() - downRawX) > 20) || (Math.abs(motionEvent.getRawY() - downRawY) > 20)) {
                                    try {
                                        SharedPreferences.Editor edit = getPrefs(FloatingService.this).edit();
                                        edit.putInt("params_x", Math.max(-halfWidth, Math.min(halfWidth, downLayoutX + (int) (motionEvent.getRawX() - downRawX))));
                                        edit.putInt("params_y", Math.max(-halfHeight, Math.min(halfHeight, downLayoutY + (int) (motionEvent.getRawY() - downRawY))));
                                        // apply writes to disk asynchronously, but the in-memory
                                        // preferences already hold the new values for the next
                                        // read.
                                        edit.apply();
                                    } catch (Exception e) {
                                        e.getStackTrace();

                                    }

                                } else {
                                    // On a tap that passes the trial check, StartService runs when
                                    // "vpn_enabled" is false and StopService otherwise. If the
                                    // check fails, TrialService is started unless it is already
                                    // running.
                                    if (!Common.isTrialTimeOut(context)) {
                                        if (!getPrefs(FloatingService.this).getBoolean("vpn_enabled", false)) {
                                            Intent updateintent = new Intent(context, StartService.class);
                                            updateintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startForegroundService(updateintent);
                                        } else {
                                            Intent updateintent = new Intent(context, StopService.class);
                                            updateintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startForegroundService(updateintent);
                                        }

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


                // Runs only on the first start, after the listener is attached.
                startanim();

            }

            // Every start command, including the first, checks these extras: "update_img"
            // refreshes the shield, and "close_anim" plays the exit animation and then stops the
            // service.
            try {
                if (intent != null) {
                    updateImg = intent.getBooleanExtra("update_img", false);
                    if (updateImg) {
                        updateIcon();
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

        } catch (Exception e) {
            e.getStackTrace();

        }

        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // start delivers a null intent, which the extra checks allow for.
        return START_STICKY;
    }

    /**
     * Reads "vpn_enabled" again at call time. Before the overlay exists, shieldImage is null and
     * the exception is absorbed.
     */
    public void updateIcon() {
        try {
            if (!getPrefs(FloatingService.this).getBoolean("vpn_enabled", false)) {
                shieldImage.setImageResource(R.drawable.shield_with_background);
            } else {
                shieldImage.setImageResource(R.drawable.shield_with_background2);
            }
        } catch (Exception e) {
            e.getStackTrace();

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
     * After 50 ms, makes the button visible and zooms it in over 200 ms. It relies on animButton
     * having been found during the first start.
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
     * Starts a 200 ms zoom-out after 1 ms and stops the service at 210 ms, so the animation
     * finishes before onDestroy removes the view.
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
     * Half the display size in pixels, refreshed on the first start and on configuration change.
     * It bounds layoutParams.x and y and the saved positions.
     */
    public int halfWidth = 0, halfHeight = 0;

}
