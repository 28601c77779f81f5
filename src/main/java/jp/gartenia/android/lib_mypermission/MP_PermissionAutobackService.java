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
	 * The extra key of the step being watched, or null when there is none.
	 */
	public String step = null;
	public String accessPackage = null;
	
	public Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			if(isGranted()){
				backToActivity();
			}else{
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
		step = null;
		accessPackage = null;
		
		if(intent != null){
			if(intent.getBooleanExtra("overlay", false)) step = "overlay";
			else if(intent.getBooleanExtra("usage", false)) step = "usage";
			else if(intent.getBooleanExtra("system", false)) step = "system";
			else if(intent.getBooleanExtra("storage", false)) step = "storage";
			else if(intent.getBooleanExtra("location", false)) step = "location";
			else if(intent.getBooleanExtra("bluetooth", false)) step = "bluetooth";
			else if(intent.getBooleanExtra("manage_external_storage", false)) step = "manage_external_storage";
			else if(intent.getBooleanExtra("access", false)) step = "access";
			else if(intent.getBooleanExtra("notification", false)) step = "notification";
			accessPackage = intent.getStringExtra("access_package");
		}
		
		if(step == null){
			stopSelf();
		}else{
			handler.postDelayed(checkRunnable, INTERVAL);
		}
		
		return START_NOT_STICKY;
	}
	
	public boolean isGranted(){
		try{
			if("overlay".equals(step)) return MP_Common.checkOverlayPermission(this);
			if("usage".equals(step)) return MP_Common.isUsageStatsAllowed(this);
			if("system".equals(step)) return MP_Common.checkSystemWritePermission(this);
			if("storage".equals(step)) return MP_Common.checkStoragePermission(this);
			if("location".equals(step)) return MP_Common.checkLocationPermission(this);
			if("bluetooth".equals(step)) return MP_Common.checkBluetoothPermission(this);
			if("manage_external_storage".equals(step)) return MP_Common.checkManagePermission(this);
			if("access".equals(step)) return MP_Common.user_hojyo_check(this, accessPackage);
			if("notification".equals(step)) return MP_Common.checkNotificationPermission(this);
		}catch(Exception e){e.getStackTrace();}
		return false;
	}
	
	public void backToActivity(){
		handler.removeCallbacks(checkRunnable);
		try{
			Intent intent = new Intent(this, MP_PermissionActivity.class);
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
