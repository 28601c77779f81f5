/*
 * The only state the methods share is step: onStartCommand writes it and isGranted reads it each
 * time checkRunnable runs. The handler is bound to the main looper, so the polls and the start
 * commands run one after another and never overlap. Each pass either ends the watch or posts the
 * same runnable again. Every path that replaces or ends the watch first removes the queued
 * runnable, so at most one check is ever pending.
 */
package jp.gartenia.android.lib_mypermission;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Started by MP_PermissionActivity before it leaves for a settings screen or system dialog. It
 * checks the one step being requested every 500 ms and, once it is held, brings
 * MP_PermissionActivity back to the front and stops.
 */
public class MP_PermissionAutobackService extends Service {

	public static final long INTERVAL = 500;
	
	public Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * The start's extras: the key of the step being watched, and access_package for the access step.
	 */
	public Intent step = null;
	
	public Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			if(isGranted()){
				backToActivity();
			}else{
				// The same instance is posted again, so removeCallbacks(checkRunnable) anywhere in
				// the class cancels the only pending check.
				handler.postDelayed(this, INTERVAL);
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A new start replaces the step being watched
		handler.removeCallbacks(checkRunnable);
		step = intent;
		
		if(step == null){
			stopSelf();
		}else{
			handler.postDelayed(checkRunnable, INTERVAL);
		}
		
		// After the process is killed the system does not recreate the service, so the watch ends
		// with it.
		return START_NOT_STICKY;
	}
	
	// The same check MP_PermissionActivity makes, for the one step in the extras.
	public boolean isGranted(){
		// check_need_permission is true while something is still needed, so its negation turns
		// true once the watched step is held. Any flag missing from the extras is passed as false.
		return !MP_Common.check_need_permission(this, step.getBooleanExtra("overlay", false), step.getBooleanExtra("usage", false), step.getBooleanExtra("system", false), step.getBooleanExtra("storage", false), step.getBooleanExtra("location", false), step.getBooleanExtra("bluetooth", false), step.getBooleanExtra("manage_external_storage", false), step.getBooleanExtra("access", false), step.getStringExtra("access_package"), step.getBooleanExtra("notification", false));
	}
	
	public void backToActivity(){
		handler.removeCallbacks(checkRunnable);
		try{
			Intent intent = new Intent(this, MP_PermissionActivity.class);
			// A Service context needs NEW_TASK to start an activity. REORDER_TO_FRONT brings an
			// existing MP_PermissionActivity forward instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}catch(Exception e){e.getStackTrace();}
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		handler.removeCallbacks(checkRunnable);
		super.onDestroy();
	}
}
