/*
 * Lists installed apps in three sections, each with a switch whose state is kept in the "app"
 * preferences file under the app's package name. A background task sorts apps into sections:
 * packages that answer a browsable http view intent, one fixed package, and every other launcher
 * app plus the current home app. It then posts the finished adapter back to the UI thread through
 * a Handler. selected_app counts switches that are on and is stored as "selected_app" after every
 * load, bulk toggle or single click. A bulk-toggle row sets every switch at once and stores its
 * own state as "ikkatu_check". When "vpn_enabled" is true, toggles also start StartService or
 * StopService.
 */
package jp.gartenia.android.ad_blocker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppListActivity extends AppCompatActivity {
    public SharedPreferences prefs = null;
    /**
     * Static, so it is shared by every instance. onCreate assigns it before the first load, and
     * the background loader reads it.
     */
    public static PackageManager pm;
    /**
     * The three lists are replaced by new lists on every load, and the adapter reads them
     * directly.
     */
    public List<CustomCheckData2> CustomCheckDataList_hiddenapps = null;
    public List<CustomCheckData2> CustomCheckDataList_main = null;
    public List<CustomCheckData2> CustomCheckDataList_me = null;
    public CustomCheckAdapter3 adapter = null;
    public ListView listView = null;
    public Drawable iconDrawable = null;
    public LinearLayout ikkatu_layout = null;
    public SwitchCompat ikkatu_checkbox = null;
    public boolean ikkatu_check = false;
    /**
     * Number of rows whose switch is on. Loading and bulk toggling reset it to 0 and recount it; a
     * single click adds or subtracts 1.
     */
    public int selected_app = 0;
    public ImageButton back_img;
    public List<ResolveInfo> launcherActivities;
    public ApplicationInfo homeAppInfo;

    public SwipeRefreshLayout refresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("app", MODE_PRIVATE);

        setContentView(R.layout.app_list_activity);

        // Must be set before reloadAppList below, because loadAppList calls pm on the background
        // thread.
        pm = getPackageManager();

        refresh = findViewById(R.id.pullToRefresh);
        // 更新イベント発火
        refresh.setOnRefreshListener(() -> {
            reloadAppList();

        });

        // 戻るボタンクリック
        back_img = findViewById(R.id.back_img);
        back_img.setOnClickListener(view -> onBackClick(view));

        // ikkatu_layout is the tappable row, and ikkatu_checkbox shows its state. Its click
        // listener is attached only once a load finishes.
        ikkatu_layout = findViewById(R.id.checkBox3);
        ikkatu_checkbox = findViewById(R.id.checkBox1);

        // リストを表示させるリスト項目を管理するListView
        listView = findViewById(R.id.listView);

        // リストを表示する
        refresh.setRefreshing(true);
        reloadAppList();

    }

    /**
     * Flips the bulk switch, then writes its new state into every row of all three lists. Because
     * select_app counts only rows set to true, selected_app ends as the total row count or 0. For
     * example, 5 main, 2 hidden and 1 fixed-package rows turned on give 8.
     */
    private void ikkatu_onClick(View v) {
        ikkatu_checkbox.setChecked(!ikkatu_checkbox.isChecked());
        // Must be reset before the loops, because select_app only ever increments it.
        selected_app = 0;
        ikkatu_check = ikkatu_checkbox.isChecked();
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.putBoolean("ikkatu_check", ikkatu_check);
        editor2.apply();

        try {
            int jj2 = 0;
            while (jj2 < CustomCheckDataList_main.size()) {
                select_app(CustomCheckDataList_main.get(jj2), ikkatu_check);
                jj2++;
            }
            int jj3 = 0;
            while (jj3 < CustomCheckDataList_hiddenapps.size()) {
                select_app(CustomCheckDataList_hiddenapps.get(jj3), ikkatu_check);
                jj3++;
            }
            int jj4 = 0;
            while (jj4 < CustomCheckDataList_me.size()) {
                select_app(CustomCheckDataList_me.get(jj4), ikkatu_check);
                jj4++;
            }
            // The rows' data objects were changed in place, so a redraw is enough to update the
            // switches.
            adapter.notifyDataSetChanged();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("selected_app", selected_app);
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even if the loop above threw, whenever the preference says the VPN is enabled.
        if (prefs.getBoolean("vpn_enabled", false)) {
            startForegroundService(new Intent(getApplicationContext(), StartService.class));
        }
    }


    /**
     * Static accessors that the inner adapter uses to reach this activity's preferences; setPrefs
     * returns the object it stored.
     */
    public static SharedPreferences getPrefs(AppListActivity activity) {
        return activity.prefs;
    }

    public static SharedPreferences setPrefs(AppListActivity activity, SharedPreferences sharedPreferences) {
        activity.prefs = sharedPreferences;
        return sharedPreferences;
    }


    /**
     * Called on the UI thread, so the Handler created here posts results back to that thread. The
     * bulk row stays disabled until the posted block re-enables it.
     */
    public final void reloadAppList() {
        selected_app = 0;
        ikkatu_layout.setEnabled(false);
        Handler handler = new Handler();
        // アプリ一覧の取得はバックグラウンドで行う
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> loadAppList(handler));
        // Shutdown lets the queued load finish and then releases the thread; each reload makes its
        // own executor.
        executor.shutdown();
    }

    /**
     * Runs off the UI thread. It fills fresh lists, reading each package's stored boolean, and
     * touches views only through the posted block at the end.
     */
    private void loadAppList(Handler handler) {
        CustomCheckDataList_main = new ArrayList<CustomCheckData2>();
        CustomCheckDataList_hiddenapps = new ArrayList<CustomCheckData2>();
        CustomCheckDataList_me = new ArrayList<CustomCheckData2>();

        List<String> hiddenapps_package = new ArrayList<>();
        List<String> me_package = new ArrayList<>();
        // The only package placed in the second section.
        me_package.add("com.google.android.googlequicksearchbox");

        //hiddenapp取得
        try {
            // Activities that can open an http link in a browsable context mark their packages for
            // the first section.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> ris = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);

            if (ris != null) {
                try {
                    // If sorting fails, the unsorted order is used.
                    Collections.sort(ris, new ResolveInfo.DisplayNameComparator(packageManager));
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                String id="";
                for (ResolveInfo ri : ris) {
                    id = ri.activityInfo.packageName;
                    hiddenapps_package.add(id);

                    // Gives a newly seen package a stored false and leaves an existing value
                    // untouched.
                    if (id!=null && !prefs.contains(id)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(id, false);
                        editor.apply();
                    }
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // The current home app is added to the main group on its own; its launcher entries are
        // skipped below. Any exception here, including an unresolved home activity, drops only
        // this row.
        String homePackage = null;
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String currentHomePackage = resolveInfo.activityInfo.packageName;
            homePackage = currentHomePackage;
            if (currentHomePackage != null) {
                String appName;

                try {
                    homeAppInfo = pm.getApplicationInfo(currentHomePackage, 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                    homeAppInfo = null;
                }
                // An uninstalled or unreadable home package still gets a row with a placeholder
                // label.
                if (homeAppInfo == null) {
                    appName = "(unknown)";
                } else {
                    appName = (String) pm.getApplicationLabel(homeAppInfo);
                }
                //
                iconDrawable = getPackageManager().getApplicationIcon(currentHomePackage);

                // Same three cases as the main launcher branch below: no stored value stores false
                // and appends; false appends; true counts and goes first.
                if (!prefs.contains(currentHomePackage)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(currentHomePackage, false);
                    editor.apply();
                    CustomCheckDataList_main.add(new CustomCheckData2(iconDrawable, appName, false, currentHomePackage));
                } else if (!prefs.getBoolean(currentHomePackage, false)) {
                    CustomCheckDataList_main.add(new CustomCheckData2(iconDrawable, appName, false, currentHomePackage));
                } else {
                    selected_app++;
                    // Rows that are on are inserted at index 0, so they lead the section in
                    // reverse sort order. For example, sorted A, B, C all on end up as C, B, A.
                    CustomCheckDataList_main.add(0, new CustomCheckData2(iconDrawable, appName, true, currentHomePackage));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //
        //launcher一覧取得
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Every launcher-visible activity. A package with several launcher activities yields
        // several rows.
        launcherActivities = pm.queryIntentActivities(mainIntent, 0);

        try {
            Collections.sort(launcherActivities, new ResolveInfo.DisplayNameComparator(pm));
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        if (launcherActivities != null) {

            for (ResolveInfo ri : launcherActivities) {

                try {

                    String packName = ri.activityInfo.packageName;
                    // Skips the home app, which already has its row. If the home lookup failed,
                    // homePackage is null and nothing is skipped.
                    if (packName.equals(homePackage)) continue;

                    iconDrawable = ri.loadIcon(pm);



                    // The fixed-package and hidden branches do not store a default. A missing
                    // value reads as false, and hidden packages already got one above.
                    if (me_package.contains(packName)) {
                        if (!prefs.getBoolean(packName, false)) {
                            CustomCheckDataList_me.add(new CustomCheckData2(iconDrawable, (String) ri.loadLabel(pm), false, packName));
                        } else {
                            selected_app++;
                            CustomCheckDataList_me.add(0, new CustomCheckData2(iconDrawable, (String) ri.loadLabel(pm), true, packName));
                        }
                    } else if (hiddenapps_package.contains(packName)) {

                        if (!prefs.getBoolean(packName, false)) {
                            CustomCheckDataList_hiddenapps.add(new CustomCheckData2(iconDrawable, (String) ri.loadLabel(pm), false, packName));
                        } else {
                            selected_app++;
                            CustomCheckDataList_hiddenapps.add(0, new CustomCheckData2(iconDrawable, (String) ri.loadLabel(pm), true, packName));
                        }
                    } else {
                        if (!prefs.contains(packName)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(packName, false);
                            editor.apply();
                            CustomCheckDataList_main.add(new CustomCheckData2(iconDrawable, (String) ri.loadLabel(pm), false, packName));
                        } else if (!prefs.getBoolean(packName, false)) {
                            CustomCheckDataList_main.add(new CustomCheckData2(iconDrawable, (String) ri.loadLabel(pm), false, packName));
                        } else {
                            selected_app++;
                            CustomCheckDataList_main.add(0, new CustomCheckData2(iconDrawable, (String) ri.loadLabel(pm), true, packName));
                        }
                    }


                } catch (OutOfMemoryError e) {

                    // The failing app's row is dropped, and the loop goes on with the next
                    // activity.
                    System.gc();

                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        }

        // Built on the background thread around the same list objects, so later changes to their
        // rows show after a data-set change.
        adapter = new CustomCheckAdapter3(AppListActivity.this, CustomCheckDataList_hiddenapps, CustomCheckDataList_me, CustomCheckDataList_main);

        // Runs on the thread that created the handler, where view changes are allowed.
        handler.post(() -> {

            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("selected_app", selected_app);
                editor.apply();
                refresh.setRefreshing(false);
                listView.setAdapter(adapter);
                ikkatu_layout.setEnabled(true);

                getListView().invalidateViews();

                // Restores only the bulk switch's appearance; rows keep their own stored values.
                if (prefs.getBoolean("ikkatu_check", false)) {
                    ikkatu_checkbox.setChecked(true);
                    ikkatu_check = true;
                } else {
                    ikkatu_checkbox.setChecked(false);
                    ikkatu_check = false;
                }
                // Attached here, after the lists exist. Each reload replaces the previous
                // listener.
                ikkatu_layout.setOnClickListener(v -> ikkatu_onClick(v));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        });
    }

    private void onBackClick(View view) {
        Handler handler = new Handler();
        // A zero delay still posts finish, so it runs after the current click handling returns.
        handler.postDelayed(this::finish, 0);
    }

    public final ListView getListView() {
        if (listView == null) {
            listView = findViewById(R.id.listView);
        }
        return listView;
    }

    /**
     * Sets the row's flag and its stored value together. It only adds to selected_app, so callers
     * reset the counter first. A null row is ignored.
     */
    public final void select_app(CustomCheckData2 data, boolean muted) {
        if (data != null) {
            data.mute = muted;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(data.package_name, muted);
            editor.apply();
            if (muted) {
                selected_app++;
            }
        }
    }

    /**
     * Created with no backing array; rows come from the three lists plus three header rows. With 2
     * hidden, 1 fixed-package and 3 main rows, the count is 9. Header at 0, hidden at 1 to 2,
     * header at 3, fixed package at 4, header at 5, main at 6 to 8.
     */
    public class CustomCheckAdapter3 extends ArrayAdapter<CustomCheckData2> {
        public List<CustomCheckData2> hidden;
        public List<CustomCheckData2> mydata;
        public List<CustomCheckData2> data;
        public LayoutInflater inflater;
        public Context context;

        public CustomCheckAdapter3(Context context, List<CustomCheckData2> hidden, List<CustomCheckData2> mydata, List<CustomCheckData2> data) {
            super(context, 0);
            this.context = context;
            this.hidden = hidden;
            this.mydata = mydata;
            this.data = data;
            // Reassigns the activity's preferences to the same "app" file.
            setPrefs(AppListActivity.this, context.getSharedPreferences("app", MODE_PRIVATE));
            try {
                this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception ignored) {
                ignored.getStackTrace();
            }
        }

        @Override
        public int getCount() {
            // The 3 covers the three header rows, so the count is never below 3 even when every
            // list is empty.
            return hidden.size() + data.size() + mydata.size() + 3;
        }


        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                // 1つ目のヘッダー行の view type を 3 とする
                return 3;
            } else if (position <= hidden.size()) {
                // 1つ目のヘッダー行以降から 2つ目のヘッダー以前の項目行までの view type を 0 とする
                return 0;
            } else if (position == hidden.size() + 1) {
                // 隠しアプリの後に配置される 2つ目のヘッダー行の view type を 3 とする
                return 3;
            } else if (position <= hidden.size() + 1 + mydata.size()) {
                // 2つ目のヘッダー行以降から 3つ目のヘッダー以前の項目行までの view type を 1 とする
                return 1;
            } else if (position == hidden.size() + 2 + mydata.size()) {

                // Third header, just before the main rows.
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 4; // header と item 3種類の 4種類
        }

        /**
         * Stores the opposite of the row's current flag, updates the counter and redraws. The
         * clicked package being this app itself, while the VPN is enabled, also starts
         * StopService.
         */
        private void onItemClick(CustomCheckData2 info, int typeView, int position, View view) {
            CustomCheckData2 target = null;
            SharedPreferences.Editor editor2 = getPrefs(AppListActivity.this).edit();
            if (!info.mute) {
                editor2.putBoolean(info.package_name, true);
                editor2.apply();
            } else {
                editor2.putBoolean(info.package_name, false);
                editor2.apply();
                editor2 = getPrefs(AppListActivity.this).edit();
                editor2.putBoolean(info.package_name, false);
                editor2.apply();
            }
            // Reads info.mute before mute_kirikae runs below, so it uses the state from before the
            // click: on subtracts 1, off adds 1.
            selected_app += info.mute ? -1 : 1;
            getPrefs(AppListActivity.this).edit().putInt("selected_app", selected_app).apply();
            if (info.package_name.equals(AppListActivity.this.getPackageName()) && getPrefs(AppListActivity.this).getBoolean("vpn_enabled", false)) {
                startForegroundService(new Intent(getApplicationContext(), StopService.class));

            }

            // Same position-to-index mapping as getView. For example, with 2 hidden and 1
            // fixed-package rows, position 6 maps to main index 6 - 2 - 1 - 3 = 0.
            if (typeView == 0) {

                target = hidden.get(position - 1);
            } else if (typeView == 1) {

                target = mydata.get(position - hidden.size() - 2);
            } else {

                target = data.get(position - hidden.size() - mydata.size() - 3);
            }

            target.mute_kirikae();
            if (typeView == 0) {

                hidden.set(position - 1, target);
            } else if (typeView == 1) {
                mydata.set(position - hidden.size() - 2, target);
            } else {
                data.set(position - hidden.size() - mydata.size() - 3, target);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int typeView = getItemViewType(position);
            // getViewTypeCount lets the list recycle header views only into header positions, so a
            // non-null view here is a header layout.
            if (typeView == 3) {
                // 文字列の部分（ヘッダー）
                if (view == null) {
                    view = inflater.inflate(R.layout.section_header, parent, false);
                }

                TextView text = view.findViewById(R.id.section_header_title);
                // Headers are told apart by position: 0 is the first, hidden.size() + 1 the
                // second, and any other header is the third.
                if (position == 0) {
                    text.setText(getString(R.string.adb213));
                } else if (position == hidden.size() + 1) {
                    text.setText(getString(R.string.adb222));
                } else {
                    text.setText(getString(R.string.adb214));
                }
            } else {
                // チェックボックスの部分（アイテム）
                ViewHolder holder = null;
                // A recycled item view carries its holder in the tag; otherwise a new row is
                // inflated and its lookups cached.
                if (view != null && view.getTag() != null) {
                    holder = (ViewHolder) view.getTag();
                } else {

                    view = inflater.inflate(R.layout.custom_layout2, parent, false);
                    holder = new ViewHolder();
                    holder.relativeLayout = view.findViewById(R.id.set);
                    holder.imageView_app = view.findViewById(R.id.image);
                    holder.textView_app = view.findViewById(R.id.text10);
                    holder.switch_mute = view.findViewById(R.id.image_mute);
                    view.setTag(holder);
                }

                CustomCheckData2 data2;
                if (typeView == 0) {
                    //この場合positionは1番目から取得
                    data2 = hidden.get(position - 1);
                } else if (typeView == 1) {
                    //この場合positionはさらに隠しアプリがある場合は余計に取得
                    data2 = mydata.get(position - hidden.size() - 2);

                } else {
                    data2 = data.get(position - hidden.size() - mydata.size() - 3);


                }


                if (data2 != null) {
                    holder.imageView_app.setImageDrawable(data2.img);
                    holder.textView_app.setText(data2.text);
                    holder.switch_mute.setChecked(data2.mute);


                    // Rebound on every call, so a recycled row clicks the data and position it now
                    // shows.
                    holder.relativeLayout.setOnClickListener((view2) -> onItemClick(data2, typeView, position, view2));
                }
            }
            return view;
        }

        public class ViewHolder {
            public RelativeLayout relativeLayout;
            public ImageView imageView_app;
            public TextView textView_app;
            public SwitchCompat switch_mute;
        }
    }
}
