/*
 * Walks the user through a set of permissions chosen by the launching intent, one at a time, and
 * forwards to a target activity once none are missing. onCreate reads the requested permissions,
 * their texts and an optional class name from intent extras, then either shows the layout or
 * launches the target and finishes, depending on MP_Common.check_need_permission. Each onResume
 * repeats that check and calls layout_set, which numbers the requested rows and enables only the
 * first missing one, in a fixed order. Row clicks restart MP_PermissionAutobackService with an
 * extra naming the permission, then open a system settings screen or the runtime permission
 * dialog. Request results go to the "mp" preferences, and overlay app-op changes go to MP_Common
 * static fields; later clicks and checks read both.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Keeps one group of view fields, one flag and one text per permission. The flags and texts come
 * from the intent. The views are rebound on each layout_set call, so their values describe the
 * screen as last drawn.
 */
public class MP_PermissionActivity extends AppCompatActivity {

	
	/**
	 * Row container, step-number badge and Lottie animation for each permission. layout_set fills
	 * them from the ripple, text and anim ids and reassigns them on every call, so they are null
	 * until the first onResume reaches layout_set.
	 */
	public LinearLayout overlayRow;
	public TextView overlayText;
	public LottieAnimationView overlayAnim;
	
	public LinearLayout usageRow;
	public TextView usageText;
	public LottieAnimationView usageAnim;
	
	public LinearLayout systemRow;
	public TextView systemText;
	public LottieAnimationView systemAnim;
	
	public LinearLayout accessRow;
	public TextView accessText;
	public LottieAnimationView accessAnim;

	
	/**
	 * Title views are bound in layout_set, but nothing here sets their text, so they show what the
	 * layout declares.
	 */
	public TextView overlayTitle;
	public TextView usageTitle;
	public TextView systemTitle;
	public TextView accessTitle;
	
	/**
	 * Description views. layout_set fills each one from the matching *Desc string read out of the
	 * intent.
	 */
	public TextView overlayDescView;
	public TextView usageDescView;
	public TextView systemDescView;
	public TextView accessDescView;

	
	/**
	 * Views for the remaining rows, bound from ids ripple6 to ripple10 in layout_set. Row 5 has no
	 * view fields.
	 */
	public LinearLayout notificationRow;
	public TextView notificationText;
	public LottieAnimationView notificationAnim;
	public TextView notificationTitle;
	public TextView notificationDescView;	
	public LinearLayout storageRow;
	public TextView storageText;
	public LottieAnimationView storageAnim;
	public TextView storageTitle;
	public TextView storageDescView;
	
	public LinearLayout bluetoothRow;
	public TextView bluetoothText;
	public LottieAnimationView bluetoothAnim;
	public TextView bluetoothTitle;
	public TextView bluetoothDescView;
	
	public LinearLayout locationRow;
	public TextView locationText;
	public LottieAnimationView locationAnim;	
	public TextView locationTitle;	
	public TextView locationDescView;
	
	public LinearLayout manageStorageRow;
	public TextView manageStorageText;
	public LottieAnimationView manageStorageAnim;
	public TextView manageStorageTitle;
	public TextView manageStorageDescView;
	
	
	
	/**
	 * Requested-permission flags, read in onCreate from boolean extras that default to false. A
	 * false flag hides the row, leaves it out of the numbering and skips it when choosing the row
	 * to highlight.
	 */
	public boolean hasNotification = false;
	public boolean hasOverlay = false;
	public boolean hasUsage = false;
	public boolean hasSystem = false;
	public boolean hasAccess = false;
	
	public boolean hasBluetooth = false;
	public boolean hasManageStorage = false;
	
	/**
	 * Row texts. They start empty, but onCreate replaces each one with getStringExtra, which
	 * yields null when the extra is absent.
	 */
	public String notificationDesc = "";
	public String overlayDesc = "";
	public String usageDesc = "";
	public String systemDesc = "";
	public String accessDesc = "";
	/**
	 * accessDialogDesc is the body text of the dialog opened from the access row. accessPackage
	 * goes to MP_Common.user_hojyo_check, to MP_Common.request_user_hojyo and to the service as
	 * the "access_package" extra.
	 */
	public String accessDialogDesc = "";
	public String accessPackage = "";
	
	public String bluetoothDesc = "";
	public String manageStorageDesc = "";
	
	public boolean hasStorage = false;
	public boolean hasLocation = false;
	public String storageDesc = "";
	public String locationDesc = "";
	
	/**
	 * appOps is fetched only when the overlay listener is first registered. The dialog, its
	 * buttons and its text view are recreated on every showAccessDialog call.
	 */
	public AppOpsManager appOps;
	public AlertDialog accessDialog;
	public Button okButton,cancelButton;
	public TextView accessTextView;
	
	/**
	 * Opened in onCreate and again in onRequestPermissionsResult. It stores the storage, location,
	 * bluetooth and notification *_syokaizumi flags that the click handlers read.
	 */
	public SharedPreferences prefs   = null;

	
	/**
	 * Static, so shared by every instance in the process and kept across launches. lastLaunchTime
	 * debounces starting the target activity, and targetClass holds the class loaded from the
	 * "class_name" extra.
	 */
	public static String targetClassName = "";
	public static long lastLaunchTime = 0;
	public static Class<?> targetClass = null;

	
	// Binds the rows and highlights the first permission that is still missing
	public void layout_set(){
		
		// Every view is looked up again on each call because onResume calls this method each time
		// the screen returns. The descriptions are reapplied at the same time.
		overlayRow = findViewById(R.id.ripple1);
		overlayText = findViewById(R.id.text1);
		overlayAnim = findViewById(R.id.anim1);
		
		usageRow = findViewById(R.id.ripple2);
		usageText = findViewById(R.id.text2);
		usageAnim = findViewById(R.id.anim2);
		
		systemRow = findViewById(R.id.ripple3);
		systemText = findViewById(R.id.text3);
		systemAnim = findViewById(R.id.anim3);
		
		accessRow = findViewById(R.id.ripple4);
		accessText = findViewById(R.id.text4);
		accessAnim = findViewById(R.id.anim4);
				
		overlayTitle = findViewById(R.id.text1_title);
		usageTitle = findViewById(R.id.text2_title);
		systemTitle = findViewById(R.id.text3_title);
		accessTitle = findViewById(R.id.text4_title);

		overlayDescView = findViewById(R.id.text1_setsumei);
		usageDescView = findViewById(R.id.text2_setsumei);
		systemDescView = findViewById(R.id.text3_setsumei);
		accessDescView = findViewById(R.id.text4_setsumei);

		// setText is given the intent strings as they are, so a missing extra passes null here.
		overlayDescView.setText(overlayDesc);
		usageDescView.setText(usageDesc);
		systemDescView.setText(systemDesc);
		accessDescView.setText(accessDesc);

		
		storageRow = findViewById(R.id.ripple6);
		storageText = findViewById(R.id.text6);
		storageAnim = findViewById(R.id.anim6);
		storageTitle = findViewById(R.id.text6_title);
		storageDescView = findViewById(R.id.text6_setsumei);
		storageDescView.setText(storageDesc);


		locationRow = findViewById(R.id.ripple7);
		locationText = findViewById(R.id.text7);
		locationAnim = findViewById(R.id.anim7);	
		locationTitle = findViewById(R.id.text7_title);	
		locationDescView = findViewById(R.id.text7_setsumei);
		locationDescView.setText(locationDesc);

		bluetoothRow = findViewById(R.id.ripple8);
		bluetoothText = findViewById(R.id.text8);
		bluetoothAnim = findViewById(R.id.anim8);
		bluetoothTitle = findViewById(R.id.text8_title);	
		bluetoothDescView = findViewById(R.id.text8_setsumei);
		bluetoothDescView.setText(bluetoothDesc);
		
		manageStorageRow = findViewById(R.id.ripple9);
		manageStorageText = findViewById(R.id.text9);
		manageStorageAnim = findViewById(R.id.anim9);
		manageStorageTitle = findViewById(R.id.text9_title);	
		manageStorageDescView = findViewById(R.id.text9_setsumei);
		manageStorageDescView.setText(manageStorageDesc);
		
		
		notificationRow = findViewById(R.id.ripple10);
		notificationText = findViewById(R.id.text10);
		notificationAnim = findViewById(R.id.anim10);
		notificationTitle = findViewById(R.id.text10_title);
		notificationDescView = findViewById(R.id.text10_setsumei);
		notificationDescView.setText(notificationDesc);
		
		// Running step number. It rises only for requested rows, so the visible badges are always
		// consecutive from 1.
		int num = 0;
		
		// Rows that were not requested are removed from the layout with GONE, so they take no
		// space. They are not merely hidden.
		if(!hasNotification) notificationRow.setVisibility(View.GONE);
		if(!hasOverlay) overlayRow.setVisibility(View.GONE);
		if(!hasUsage) usageRow.setVisibility(View.GONE);
		if(!hasSystem) systemRow.setVisibility(View.GONE);
		if(!hasAccess) accessRow.setVisibility(View.GONE);
		if(!hasStorage) storageRow.setVisibility(View.GONE);
		if(!hasLocation) locationRow.setVisibility(View.GONE);
		if(!hasBluetooth) bluetoothRow.setVisibility(View.GONE);
		if(!hasManageStorage) manageStorageRow.setVisibility(View.GONE);
		
		
		// Numbering order is overlay, usage, system, storage, location, bluetooth, manage-storage,
		// access, then notification. This is not the ripple id order. For example, if only usage,
		// location and notification are requested, their badges read 1, 2 and 3.
		if(hasOverlay) {
			num++;
			overlayText.setText(String.valueOf(num));
		}
		if(hasUsage) {
			num++;
			usageText.setText(String.valueOf(num));
		}
		if(hasSystem) {
			num++;
			systemText.setText(String.valueOf(num));
		}
		
		
		// Storage, location, bluetooth and manage-storage continue the count after the
		// settings-screen permissions.
		if(hasStorage) {
			num++;
			storageText.setText(String.valueOf(num));
		}
		if(hasLocation) {
			num++;
			locationText.setText(String.valueOf(num));
		}
		if(hasBluetooth) {
			num++;
			bluetoothText.setText(String.valueOf(num));
		}
		if(hasManageStorage) {
			num++;
			manageStorageText.setText(String.valueOf(num));
		}
		
		
		// Access and notification are numbered last, matching their position at the end of the
		// highlight chain below.
		if(hasAccess) {
			num++;
			accessText.setText(String.valueOf(num));
		}	
		if(hasNotification) {
			num++;
			notificationText.setText(String.valueOf(num));
		}	
		
		
		// The else-if chain picks the first requested permission that MP_Common reports as
		// missing, in the numbering order. For overlay, there is an extra condition: if
		// onAppOpChanged set MP_Common.overlay_on within the last 20000 ms, the row is skipped
		// even though the check fails. For example, with overlay_on_time = T and the current time
		// at T + 5000, T + 20000 < T + 5000 is false, so control moves on to the usage test.
		if(hasOverlay && !MP_Common.checkOverlayPermission(this) && (!MP_Common.overlay_on || MP_Common.overlay_on_time + 20000 < System.currentTimeMillis())){
			// Each branch follows the same pattern. The active row's animation plays and every
			// other animation is made INVISIBLE, which keeps its space. The active row is enabled
			// with the mp_textColor badge, and every other row is disabled with the mp_textColor16
			// colour and the mp_rounded_textview2 background.
			overlayAnim.setVisibility(View.VISIBLE);
			overlayAnim.playAnimation();	
			usageAnim.setVisibility(View.INVISIBLE);
			systemAnim.setVisibility(View.INVISIBLE);
			storageAnim.setVisibility(View.INVISIBLE);
			locationAnim.setVisibility(View.INVISIBLE);
			bluetoothAnim.setVisibility(View.INVISIBLE);
			manageStorageAnim.setVisibility(View.INVISIBLE);
			notificationAnim.setVisibility(View.INVISIBLE);	
			accessAnim.setVisibility(View.INVISIBLE);
			
			overlayRow.setEnabled(true);
			overlayText.setTextColor(getResources().getColor(R.color.mp_textColor,getTheme()));
			overlayText.setBackgroundResource(R.drawable.mp_rounded_textview);
			
			usageRow.setEnabled(false);
			usageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			systemRow.setEnabled(false);
			systemText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			storageRow.setEnabled(false);
			storageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			locationRow.setEnabled(false);
			locationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			bluetoothRow.setEnabled(false);
			bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			manageStorageRow.setEnabled(false);
			manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			notificationRow.setEnabled(false);
			notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			accessRow.setEnabled(false);
			accessText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			// Only the active row gets a listener here. Listeners left on rows by earlier calls
			// stay attached, but setEnabled(false) stops a disabled row from delivering clicks. If
			// no branch matches, no row is enabled or animated.
			overlayRow.setOnClickListener(v -> onOverlayRowClick(v));
			
		}else if(hasUsage && !MP_Common.isUsageStatsAllowed(this)){
			// Usage access is second. This branch is reached only when overlay is not requested,
			// already granted or inside its 20-second window.
			usageAnim.setVisibility(View.VISIBLE);
			usageAnim.playAnimation();	
			overlayAnim.setVisibility(View.INVISIBLE);
			systemAnim.setVisibility(View.INVISIBLE);
			storageAnim.setVisibility(View.INVISIBLE);
			locationAnim.setVisibility(View.INVISIBLE);
			bluetoothAnim.setVisibility(View.INVISIBLE);
			manageStorageAnim.setVisibility(View.INVISIBLE);
			notificationAnim.setVisibility(View.INVISIBLE);	
			accessAnim.setVisibility(View.INVISIBLE);
			
			usageRow.setEnabled(true);
			usageText.setTextColor(getResources().getColor(R.color.mp_textColor,getTheme()));
			usageText.setBackgroundResource(R.drawable.mp_rounded_textview);
			
			overlayRow.setEnabled(false);
			overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			systemRow.setEnabled(false);
			systemText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			storageRow.setEnabled(false);
			storageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			locationRow.setEnabled(false);
			locationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			bluetoothRow.setEnabled(false);
			bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			manageStorageRow.setEnabled(false);
			manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			notificationRow.setEnabled(false);
			notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			accessRow.setEnabled(false);
			accessText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			// The click restarts the service with "usage" and opens the usage access settings
			// list.
			usageRow.setOnClickListener(v -> requestUsageAccessClick(v));
			
		}else if(hasSystem && !MP_Common.checkSystemWritePermission(this)){
			// Settings-write permission, checked through MP_Common.checkSystemWritePermission.
			systemAnim.setVisibility(View.VISIBLE);
			systemAnim.playAnimation();	
			overlayAnim.setVisibility(View.INVISIBLE);
			usageAnim.setVisibility(View.INVISIBLE);
			storageAnim.setVisibility(View.INVISIBLE);
			locationAnim.setVisibility(View.INVISIBLE);
			bluetoothAnim.setVisibility(View.INVISIBLE);
			manageStorageAnim.setVisibility(View.INVISIBLE);
			notificationAnim.setVisibility(View.INVISIBLE);		
			accessAnim.setVisibility(View.INVISIBLE);	
			
			systemRow.setEnabled(true);
			systemText.setTextColor(getResources().getColor(R.color.mp_textColor,getTheme()));
			systemText.setBackgroundResource(R.drawable.mp_rounded_textview);
			
			overlayRow.setEnabled(false);
			overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			usageRow.setEnabled(false);
			usageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			storageRow.setEnabled(false);
			storageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			locationRow.setEnabled(false);
			locationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			bluetoothRow.setEnabled(false);
			bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			manageStorageRow.setEnabled(false);
			manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			notificationRow.setEnabled(false);
			notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);		
			
			accessRow.setEnabled(false);
			accessText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			// The click opens the write-settings screen for this package.
			systemRow.setOnClickListener(v -> requestWriteSettingsClick(v));
			
		}else if(hasStorage && !MP_Common.checkStoragePermission(this)){
			// Storage is the first runtime permission in the chain. Its click goes through the
			// syokaizumi and rationale logic in requestStoragePermissionClick.
			storageAnim.setVisibility(View.VISIBLE);
			storageAnim.playAnimation();	
			overlayAnim.setVisibility(View.INVISIBLE);
			usageAnim.setVisibility(View.INVISIBLE);
			systemAnim.setVisibility(View.INVISIBLE);
			locationAnim.setVisibility(View.INVISIBLE);
			bluetoothAnim.setVisibility(View.INVISIBLE);
			manageStorageAnim.setVisibility(View.INVISIBLE);
			notificationAnim.setVisibility(View.INVISIBLE);		
			accessAnim.setVisibility(View.INVISIBLE);	
			
			storageRow.setEnabled(true);
			storageText.setTextColor(getResources().getColor(R.color.mp_textColor,getTheme()));
			storageText.setBackgroundResource(R.drawable.mp_rounded_textview);
			overlayRow.setEnabled(false);
			overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			systemRow.setEnabled(false);
			systemText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			usageRow.setEnabled(false);
			usageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			locationRow.setEnabled(false);
			locationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			bluetoothRow.setEnabled(false);
			bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			manageStorageRow.setEnabled(false);
			manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);

			notificationRow.setEnabled(false);
			notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);		
			
			accessRow.setEnabled(false);
			accessText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			storageRow.setOnClickListener(v -> requestStoragePermissionClick(v));
			
		}else if(hasLocation && !MP_Common.checkLocationPermission(this)){
			// Location row, reached once overlay, usage, system and storage are each either not
			// requested or reported as granted.
			locationAnim.setVisibility(View.VISIBLE);
			locationAnim.playAnimation();	
			overlayAnim.setVisibility(View.INVISIBLE);
			usageAnim.setVisibility(View.INVISIBLE);
			systemAnim.setVisibility(View.INVISIBLE);
			storageAnim.setVisibility(View.INVISIBLE);
			bluetoothAnim.setVisibility(View.INVISIBLE);
			manageStorageAnim.setVisibility(View.INVISIBLE);
			notificationAnim.setVisibility(View.INVISIBLE);	
			accessAnim.setVisibility(View.INVISIBLE);
			
			locationRow.setEnabled(true);
			locationText.setTextColor(getResources().getColor(R.color.mp_textColor,getTheme()));
			locationText.setBackgroundResource(R.drawable.mp_rounded_textview);
			
			overlayRow.setEnabled(false);
			overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			usageRow.setEnabled(false);
			usageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			systemRow.setEnabled(false);
			systemText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			storageRow.setEnabled(false);
			storageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			bluetoothRow.setEnabled(false);
			bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);		
			
			manageStorageRow.setEnabled(false);
			manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			notificationRow.setEnabled(false);
			notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			accessRow.setEnabled(false);
			accessText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			locationRow.setOnClickListener(v -> requestLocationPermissionClick(v));
			
		}else if(hasBluetooth && !MP_Common.checkBluetoothPermission(this)){
			// Bluetooth row, tested with MP_Common.checkBluetoothPermission. Its click requests
			// BLUETOOTH_CONNECT.
			bluetoothAnim.setVisibility(View.VISIBLE);
			bluetoothAnim.playAnimation();	
			overlayAnim.setVisibility(View.INVISIBLE);
			usageAnim.setVisibility(View.INVISIBLE);
			systemAnim.setVisibility(View.INVISIBLE);
			storageAnim.setVisibility(View.INVISIBLE);
			locationAnim.setVisibility(View.INVISIBLE);
			manageStorageAnim.setVisibility(View.INVISIBLE);
			notificationAnim.setVisibility(View.INVISIBLE);
			accessAnim.setVisibility(View.INVISIBLE);
			
			bluetoothRow.setEnabled(true);
			bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor,getTheme()));
			bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview);
			
			overlayRow.setEnabled(false);
			overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			usageRow.setEnabled(false);
			usageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			systemRow.setEnabled(false);
			systemText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			storageRow.setEnabled(false);
			storageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			locationRow.setEnabled(false);
			locationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);		
			
			manageStorageRow.setEnabled(false);
			manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			notificationRow.setEnabled(false);
			notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			accessRow.setEnabled(false);
			accessText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			bluetoothRow.setOnClickListener(v -> requestBluetoothPermission(v));
			
		}else if(hasManageStorage && !MP_Common.checkManagePermission(this)){
			// Manage-storage row. Its click opens the all-files access screen for this package,
			// not a runtime dialog.
			manageStorageAnim.setVisibility(View.VISIBLE);
			manageStorageAnim.playAnimation();	
			overlayAnim.setVisibility(View.INVISIBLE);
			usageAnim.setVisibility(View.INVISIBLE);
			systemAnim.setVisibility(View.INVISIBLE);
			storageAnim.setVisibility(View.INVISIBLE);
			locationAnim.setVisibility(View.INVISIBLE);
			bluetoothAnim.setVisibility(View.INVISIBLE);
			notificationAnim.setVisibility(View.INVISIBLE);	
			accessAnim.setVisibility(View.INVISIBLE);
			
			
			manageStorageRow.setEnabled(true);
			manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor,getTheme()));
			manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview);
			
			overlayRow.setEnabled(false);
			overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			usageRow.setEnabled(false);
			usageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			systemRow.setEnabled(false);
			systemText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			storageRow.setEnabled(false);
			storageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			locationRow.setEnabled(false);
			locationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);		
			
			bluetoothRow.setEnabled(false);
			bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			notificationRow.setEnabled(false);
			notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);	
			
			accessRow.setEnabled(false);
			accessText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);			
			
			manageStorageRow.setOnClickListener(v -> requestManageStoragePermission(v));
			
		}else if(hasAccess && !MP_Common.user_hojyo_check(this,accessPackage)){
			// Access row. The check is given accessPackage, so the result depends on that extra as
			// well as on this app.
			accessAnim.setVisibility(View.VISIBLE);
			accessAnim.playAnimation();	
			overlayAnim.setVisibility(View.INVISIBLE);
			usageAnim.setVisibility(View.INVISIBLE);
			systemAnim.setVisibility(View.INVISIBLE);
			storageAnim.setVisibility(View.INVISIBLE);
			locationAnim.setVisibility(View.INVISIBLE);
			bluetoothAnim.setVisibility(View.INVISIBLE);
			manageStorageAnim.setVisibility(View.INVISIBLE);
			notificationAnim.setVisibility(View.INVISIBLE);		
			
			accessRow.setEnabled(true);
			accessText.setTextColor(getResources().getColor(R.color.mp_textColor,getTheme()));
			accessText.setBackgroundResource(R.drawable.mp_rounded_textview);
			
			overlayRow.setEnabled(false);
			overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			usageRow.setEnabled(false);
			usageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			systemRow.setEnabled(false);
			systemText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			storageRow.setEnabled(false);
			storageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			locationRow.setEnabled(false);
			locationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);		
			
			bluetoothRow.setEnabled(false);
			bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			manageStorageRow.setEnabled(false);
			manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			notificationRow.setEnabled(false);
			notificationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			notificationText.setBackgroundResource(R.drawable.mp_rounded_textview2);			
			
			// The click only opens the confirmation dialog. The service and the MP_Common request
			// start from the dialog's OK button.
			accessRow.setOnClickListener(v -> requestAccessPermission(v));
			
		}else if(hasNotification && !MP_Common.checkNotificationPermission(this)){
			// Notification is the last step. It is highlighted only after every earlier requested
			// permission is reported as granted.
			notificationAnim.setVisibility(View.VISIBLE);
			notificationAnim.playAnimation();	
			overlayAnim.setVisibility(View.INVISIBLE);
			usageAnim.setVisibility(View.INVISIBLE);
			systemAnim.setVisibility(View.INVISIBLE);
			storageAnim.setVisibility(View.INVISIBLE);
			locationAnim.setVisibility(View.INVISIBLE);
			bluetoothAnim.setVisibility(View.INVISIBLE);
			manageStorageAnim.setVisibility(View.INVISIBLE);
			accessAnim.setVisibility(View.INVISIBLE);
			
			notificationRow.setEnabled(true);
			notificationText.setTextColor(getResources().getColor(R.color.mp_textColor,getTheme()));
			notificationText.setBackgroundResource(R.drawable.mp_rounded_textview);
			
			overlayRow.setEnabled(false);
			overlayText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			overlayText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			usageRow.setEnabled(false);
			usageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			usageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			systemRow.setEnabled(false);
			systemText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			systemText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			storageRow.setEnabled(false);
			storageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			storageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			locationRow.setEnabled(false);
			locationText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			locationText.setBackgroundResource(R.drawable.mp_rounded_textview2);		
			
			bluetoothRow.setEnabled(false);
			bluetoothText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			bluetoothText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			manageStorageRow.setEnabled(false);
			manageStorageText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			manageStorageText.setBackgroundResource(R.drawable.mp_rounded_textview2);
			
			accessRow.setEnabled(false);
			accessText.setTextColor(getResources().getColor(R.color.mp_textColor16,getTheme()));
			accessText.setBackgroundResource(R.drawable.mp_rounded_textview2);		
			
			notificationRow.setOnClickListener(v -> requestNotificationPermission(v));
			
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
				
		// MODE_MULTI_PROCESS is the mode used every time these preferences are opened in this
		// class.
		prefs   = getSharedPreferences("mp", MODE_MULTI_PROCESS);


		// If there is no intent, finish() is called, but the method goes on. Every flag stays
		// false for the check at the end.
		Intent in = getIntent();
		
		if(in != null){
		
			// Each permission pairs a boolean extra with a "_desc" string extra. Manage storage
			// uses "manage_external_storage", and access also reads "access_desc_dialog" and
			// "access_package".
			hasNotification = in.getBooleanExtra("notification", false);	
			notificationDesc = in.getStringExtra("notification_desc");
		
			hasOverlay = in.getBooleanExtra("overlay", false);	
			overlayDesc = in.getStringExtra("overlay_desc");
		
			hasUsage = in.getBooleanExtra("usage", false);	
			usageDesc = in.getStringExtra("usage_desc");
		
			hasSystem = in.getBooleanExtra("system", false);	
			systemDesc = in.getStringExtra("system_desc");
		
			hasAccess = in.getBooleanExtra("access", false);	
			accessDesc = in.getStringExtra("access_desc");
			accessDialogDesc = in.getStringExtra("access_desc_dialog");
			accessPackage = in.getStringExtra("access_package");

					
			hasStorage = in.getBooleanExtra("storage", false);	
			storageDesc = in.getStringExtra("storage_desc");
		
			hasLocation = in.getBooleanExtra("location", false);	
			locationDesc = in.getStringExtra("location_desc");
														
			hasBluetooth = in.getBooleanExtra("bluetooth", false);	
			bluetoothDesc = in.getStringExtra("bluetooth_desc");
														
			hasManageStorage = in.getBooleanExtra("manage_external_storage", false);	
			manageStorageDesc = in.getStringExtra("manage_external_storage_desc");

			
			// The target activity is loaded by reflection from its name. If loading fails, the
			// stack trace is printed and targetClass keeps whatever value it already had from an
			// earlier launch in this process.
			targetClassName = in.getStringExtra("class_name");
			if (targetClassName != null && !targetClassName.equals("")) {
				try {
					targetClass  = Class.forName(targetClassName);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			
		}else{
			finish();
			
		}
				
		// The layout is inflated only when some requested permission is still needed. layout_set
		// is left to onResume, which runs after this.
		if(MP_Common.check_need_permission(this,hasOverlay,hasUsage,hasSystem,hasStorage,hasLocation,hasBluetooth,hasManageStorage,hasAccess,accessPackage,hasNotification)){
			setContentView(R.layout.mp_activity_permission);
			
		}else{
			
			// Debounce shared with onResume: the target starts only if no start happened in the
			// last 100 ms. For example, with lastLaunchTime = 1000, an attempt at 1050 tests 1000
			// < 950, which is false, so it only finishes. An attempt at 1200 tests 1000 < 1100,
			// which is true, so it launches.
			if(lastLaunchTime < System.currentTimeMillis() - 100){
				
				lastLaunchTime = System.currentTimeMillis();
				
				if (targetClass != null) {
					Intent i = new Intent(this,targetClass);
					// NEW_TASK is set on the target intent, and this screen finishes right after
					// starting it.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}	
			}
				
			// The screen finishes even when targetClass is null or the debounce skipped the start.
			finish();
		}

	}
			
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The overlay app-op listener exists only once requestManageOverlayPermission has
		// registered it, and appOps is set at that same point.
		if (opChangeListener != null) appOps.stopWatchingMode(opChangeListener);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each runtime request code stores a flag that the request was made at least once,
		// whatever grantResults holds. The codes are 100 for storage, 101 for location, 102 for
		// bluetooth and 103 for notification. The click handlers use this flag to tell a first
		// request from a later one.
		if( requestCode == 100 ){
			prefs   = getSharedPreferences("mp", MODE_MULTI_PROCESS);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("storage_syokaizumi", true); 
	    	editor.apply();
			
	   	}else if( requestCode == 101 ){
			prefs   = getSharedPreferences("mp", MODE_MULTI_PROCESS);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("location_syokaizumi", true); 
	    	editor.apply();
			
	   	}else if( requestCode == 102 ){
			prefs   = getSharedPreferences("mp", MODE_MULTI_PROCESS);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("bluetooth_syokaizumi", true); 
	    	editor.apply();
			
	   	}else if( requestCode == 103 ){
			prefs   = getSharedPreferences("mp", MODE_MULTI_PROCESS);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("notification_syokaizumi", true); 
	    	editor.apply();
			
	   	}
        
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The service started before leaving for a settings screen is stopped as soon as this
		// screen is shown again.
		try{ stopService(new Intent(this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
		
		// Rechecking on every resume picks up permissions granted in settings. The screen then
		// either advances the highlight or hands off to the target.
		if(MP_Common.check_need_permission(this,hasOverlay,hasUsage,hasSystem,hasStorage,hasLocation,hasBluetooth,hasManageStorage,hasAccess,accessPackage,hasNotification)){
			layout_set();
			
		}else{
			
			if(lastLaunchTime < System.currentTimeMillis() - 100){
				
				lastLaunchTime = System.currentTimeMillis();
				
				if (targetClass != null) {
					Intent i = new Intent(this,targetClass);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}	
			}
			
			finish();
		}
        
	}
	
	/**
	 * Registered at most once per instance, guarded by the null test in
	 * requestManageOverlayPermission, and unregistered in onDestroy.
	 */
	public AppOpsManager.OnOpChangedListener opChangeListener = null;

    /**
     * Reacts only to overlay op changes for this app's own package. The string is the value of
     * AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.
     */
    private void onAppOpChanged(String op, String packageName) {
        if (getPackageName().equals(packageName) 
		&& "android:system_alert_window".equals(op)) {
			// Toggles overlay_on on each change. When it becomes true, the time is recorded for
			// layout_set's 20-second window and watching stops. A change while it is true sets it
			// back to false.
			MP_Common.overlay_on = !MP_Common.overlay_on;
			if(MP_Common.overlay_on) {
				MP_Common.overlay_on_time = System.currentTimeMillis();
				appOps.stopWatchingMode(opChangeListener);
			}
        }
    }
    /**
     * Sends the user to the overlay settings page unless MP_Common already reports the permission,
     * in which case only overlay_on is set to true. Any exception is swallowed by the outer try.
     */
    public void requestManageOverlayPermission() {
		try{			
			if(MP_Common.checkOverlayPermission(this)){ 
				MP_Common.overlay_on = true;
			}else{
				// Registers the op-change listener for all packages, which is why onAppOpChanged
				// filters by package.
				if (opChangeListener == null) {
					appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
		   			
					MP_Common.overlay_on = MP_Common.checkOverlayPermission(this);
		   			
					opChangeListener = (op, packageName) -> onAppOpChanged(op, packageName);
					appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, opChangeListener);
				}
				// overlay_on is forced to false on every request, whatever was read just above.
				// The next op change for this app therefore flips it to true and starts the
				// 20-second window.
				MP_Common.overlay_on = false;
				
				// The service is stopped before being started again, so it receives the fresh
				// "overlay" extra.
				try{ stopService(new Intent(this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
				try{ Intent in=new Intent(this, MP_PermissionAutobackService.class); in.putExtra("overlay", true); in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startService(in);}catch(Exception e){e.getStackTrace();}
			
				try{ 
					// Opens the overlay permission page for this package in a new task that clears
					// any task it lands in. Failures to start are swallowed.
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}catch(Exception e){e.getStackTrace();}
		  	}
		}catch(Exception e){e.getStackTrace();}
	}
    /**
     * Listener target for the overlay row.
     */
    private void onOverlayRowClick(View v) {
        requestManageOverlayPermission(); 
    }
    /**
     * Restarts the service with "usage", then opens the usage access settings list. That list
     * takes no package URI, unlike the other settings intents here.
     */
    private void requestUsageAccessClick(View v) {
		try{ stopService(new Intent(this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
		try{ Intent in=new Intent(this, MP_PermissionAutobackService.class); in.putExtra("usage", true); in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startService(in);}catch(Exception e){e.getStackTrace();}

		try{ 
			Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}catch(Exception e){e.getStackTrace();}
    }
    /**
     * Restarts the service with "system", then opens the write-settings page for this package.
     */
    private void requestWriteSettingsClick(View v) {
		try{ stopService(new Intent(this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
		try{ Intent in=new Intent(this, MP_PermissionAutobackService.class); in.putExtra("system", true); in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startService(in);}catch(Exception e){e.getStackTrace();}
		
		try{ 
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}catch(Exception e){e.getStackTrace();}
    }
    /**
     * Restarts the service with "storage", then picks between the app details screen and the
     * runtime dialog.
     */
    private void requestStoragePermissionClick(View v) {
		try{ stopService(new Intent(this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
		try{ Intent in=new Intent(this, MP_PermissionAutobackService.class); in.putExtra("storage", true); in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startService(in);}catch(Exception e){e.getStackTrace();}
		// shouldShowRequestPermissionRationale is false both before the first request and after
		// the user blocks further dialogs. The stored storage_syokaizumi flag separates the two.
		// Flag set and no rationale means the dialog would not appear, so app details is opened.
		if(prefs.getBoolean("storage_syokaizumi", false) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
		    try{ 
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);						
			}catch(Exception e){e.getStackTrace();}
		}else{
			// First request, or the user may still be asked. The result comes back with code 100
			// and sets storage_syokaizumi.
			try{  ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);}catch(Exception e){e.getStackTrace();}	
		}
    }
    /**
     * Same pattern as storage, for ACCESS_FINE_LOCATION. It uses location_syokaizumi and request
     * code 101.
     */
    private void requestLocationPermissionClick(View v) {
		try{ stopService(new Intent(this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
		try{ Intent in=new Intent(this, MP_PermissionAutobackService.class); in.putExtra("location", true); in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startService(in);}catch(Exception e){e.getStackTrace();}
		if(prefs.getBoolean("location_syokaizumi", false) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){
		    try{ 
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);							
			}catch(Exception e){e.getStackTrace();}
		}else{
			try{  ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);}catch(Exception e){e.getStackTrace();}	
		}
    }
    /**
     * Same pattern, for BLUETOOTH_CONNECT with bluetooth_syokaizumi and code 102.
     */
    private void requestBluetoothPermission(View v) {
		try{ stopService(new Intent(this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
		try{ Intent in=new Intent(this, MP_PermissionAutobackService.class); in.putExtra("bluetooth", true); in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startService(in);}catch(Exception e){e.getStackTrace();}
	    // The rationale check decides between app details and the dialog, exactly as in the
	    // storage handler.
	    if(prefs.getBoolean("bluetooth_syokaizumi", false) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)){
		    try{ 
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);						
			}catch(Exception e){e.getStackTrace();}
		}else{
			try{  ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 102);}catch(Exception e){e.getStackTrace();}	
		}
    }
    /**
     * All-files access has no runtime dialog, so this always opens its settings page for this
     * package after restarting the service with "manage_external_storage".
     */
    private void requestManageStoragePermission(View v) {
		try{ stopService(new Intent(this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
		try{ Intent in=new Intent(this, MP_PermissionAutobackService.class); in.putExtra("manage_external_storage", true); in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startService(in);}catch(Exception e){e.getStackTrace();}
		try{ 
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			intent.setData(Uri.fromParts("package", getPackageName(), null));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}catch(Exception e){e.getStackTrace();}
    }
    /**
     * Shows the confirmation dialog, and does nothing else, when the access row is clicked.
     */
    private void requestAccessPermission(View v) {
		showAccessDialog(this);
    }
	
    /**
     * Restarts the service with "notification", then asks for POST_NOTIFICATIONS or opens app
     * details.
     */
    private void requestNotificationPermission(View v) {
		try{ stopService(new Intent(this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
		try{ Intent in=new Intent(this, MP_PermissionAutobackService.class); in.putExtra("notification", true); in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startService(in);}catch(Exception e){e.getStackTrace();}
		// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
		// versions the else branch always opens app details.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		    // Same syokaizumi and rationale test as the other runtime permissions, with
		    // notification_syokaizumi and request code 103.
		    if(prefs.getBoolean("notification_syokaizumi", false) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)){
			    try{ 
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);						
				}catch(Exception e){e.getStackTrace();}
			}else{
				try{  ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS}, 103);}catch(Exception e){e.getStackTrace();}	
			}
		}else{
		    try{ 
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);						
			}catch(Exception e){e.getStackTrace();}
			}
    }

	/**
	 * Builds a new dialog from mp_access_dialog on every call and stores it and its views in
	 * fields. The buttons' click handlers use these fields.
	 */
	public void showAccessDialog(Context context) {
	    final View parentView = LayoutInflater.from(context).inflate(R.layout.mp_access_dialog, null);
	    AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
	    okButton        = parentView.findViewById(R.id.ok_btn);
	    cancelButton    = parentView.findViewById(R.id.cancel_btn);
	    accessTextView    = parentView.findViewById(R.id.access_text);
        // Shows the "access_desc_dialog" text taken from the intent.
        accessTextView.setText(accessDialogDesc);
	    dialog_builder.setView(parentView);
		
	    accessDialog = dialog_builder.create(); 
	    // A transparent window background lets the inflated layout draw its own shape. Cancelable
	    // lets back or an outside tap close the dialog with no side effects.
	    accessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
	    accessDialog.setCancelable(true);
	    accessDialog.show();
		
	    // OK closes the dialog first, then restarts the service with "access" and accessPackage.
	    // Finally it hands off to MP_Common.request_user_hojyo with the same package.
	    okButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
		        accessDialog.dismiss();
		        try{ stopService(new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class)); }catch(Exception e){e.getStackTrace();}
		        try{ Intent in=new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class); in.putExtra("access", true); in.putExtra("access_package", accessPackage);in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startService(in);}catch(Exception e){e.getStackTrace();}
		        MP_Common.request_user_hojyo(MP_PermissionActivity.this,accessPackage);
		    } 
	   });
	
	   // Cancel only dismisses. The access row stays highlighted, so the user can open the dialog
	   // again.
	   cancelButton.setOnClickListener(new View.OnClickListener() {
	       @Override
	       public void onClick(View v) {
		       accessDialog.dismiss();
		   }
	   });	
	}
}
