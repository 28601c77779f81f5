/*
 * Static checks that turn each permission into a boolean, plus a launcher for the accessibility
 * settings. A lookup that throws counts as not granted. Checks for permissions that an API level
 * lacks return true there, so callers can ask for the same set on every version.
 * check_need_permission chains the checks by flag, so one call tells whether any requested
 * permission is still missing.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Permission checks shared by MP_PermissionActivity, MP_PermissionAutobackService and the app.
 * Every check returns true when the permission is held.
 */
public class MP_Common {

	/**
	 * Set by MP_PermissionActivity's overlay op watcher. overlay_on_time is when the grant was
	 * seen; layout_set trusts it for 20000 ms.
	 */
	public static boolean overlay_on = false;
	public static long overlay_on_time = 0;

	
	// True when any of the requested permissions is still missing
	public static boolean check_need_permission(Context context, boolean overlay, boolean usage, boolean system, boolean storage, boolean location, boolean bluetooth, boolean manageStorage, boolean access, String accessPackage, boolean notification){
		
		// Checks stop at the first missing permission; the order only decides which lookups run,
		// never the result.
		if(overlay && !checkOverlayPermission(context)) return true;
		if(usage && !isUsageStatsAllowed(context)) return true;
		if(system && !checkSystemWritePermission(context)) return true;
		if(storage && !checkStoragePermission(context)) return true;
		if(location && !checkLocationPermission(context)) return true;
		if(bluetooth && !checkBluetoothPermission(context)) return true;
		if(manageStorage && !checkManagePermission(context)) return true;
		// accessPackage is read only when access is true; a null or empty value then counts as
		// missing.
		if(access && !user_hojyo_check(context,accessPackage)) return true;
		if(notification && !checkNotificationPermission(context)) return true;
		
		return false;
	}
	
	public static boolean checkOverlayPermission(Context context){
		try{
			return Settings.canDrawOverlays(context);
		}catch(Exception e){e.getStackTrace();}
		return false;
	}
	
	public static boolean isUsageStatsAllowed(Context context){
		try{
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			int mode;
			// From Q the unsafe variant replaces the deprecated checkOpNoThrow; both return the
			// mode instead of throwing for a denied op.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
			}else{
				mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
			}
			// Only MODE_ALLOWED counts, so MODE_DEFAULT, which defers to the manifest permission,
			// reads as not allowed.
			return mode == AppOpsManager.MODE_ALLOWED;
		}catch(Exception e){e.getStackTrace();}
		return false;
	}
	
	public static boolean checkSystemWritePermission(Context context){
		try{
			return Settings.System.canWrite(context);
		}catch(Exception e){e.getStackTrace();}
		return false;
	}
	
	public static boolean checkStoragePermission(Context context){
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean checkLocationPermission(Context context){
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	// BLUETOOTH_CONNECT is a runtime permission only from API 31
	public static boolean checkBluetoothPermission(Context context){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}
	
	// All files access exists only from API 30
	public static boolean checkManagePermission(Context context){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			try{
				return Environment.isExternalStorageManager();
			}catch(Exception e){e.getStackTrace();}
			return false;
		}
		return true;
	}
	
	// Before API 33 there is no runtime permission, so the app's notification switch decides
	public static boolean checkNotificationPermission(Context context){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		}
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}
	
	/**
	 * True when an accessibility service of the given package is enabled. The enabled list holds
	 * entries like "package/service" separated by ':'.
	 */
	public static boolean user_hojyo_check(Context context, String packageName){
		if(packageName == null || packageName.equals("")) return false;
		try{
			String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			// The leading ':' lets the first entry match the same way as later ones, and the
			// trailing '/' stops a package from matching by prefix, e.g. a.b against a.bc/x.
			if(enabled != null && (":" + enabled).contains(":" + packageName + "/")) return true;
		}catch(Exception e){e.getStackTrace();}
		return false;
	}
	
	/**
	 * Opens the accessibility settings list in a new task, so a non-activity context can call it;
	 * a failed launch is swallowed.
	 */
	public static void request_user_hojyo(Context context, String packageName){
		try{
			Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch(Exception e){e.getStackTrace();}
	}
}
