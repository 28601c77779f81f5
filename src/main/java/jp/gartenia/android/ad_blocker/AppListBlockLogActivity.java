/*
 * Shows block-log entries read from the "my_table_new" SQLite table, newest id first and capped at
 * 10000 rows, in a pull-to-refresh list. On open, it waits in short retries while the application
 * reports the database busy, then loads. Loading happens only once the "isMigrated" preference is
 * true; otherwise the empty-log view is shown. Rows are read on a background thread, and the
 * adapter and visibility changes are posted back to the UI thread through a Handler.
 */
package jp.gartenia.android.ad_blocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppListBlockLogActivity extends AppCompatActivity {
    public SharedPreferences prefs = null;
    public List<CustomCheckDataBlockLog> logList = null;
    public CustomCheckAdapter3 adapter = null;
    public ListView listView = null;
    public ImageButton back_img;
    public LinearLayout no_log;

    public SwipeRefreshLayout refresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        prefs = getSharedPreferences("app", MODE_PRIVATE);

        setContentView(R.layout.app_list_block_log_activity);


        refresh = findViewById(R.id.pullToRefresh);
        // 更新イベント発火
        refresh.setOnRefreshListener(() -> {
            loadLogs();

        });


        // ログなし表示
        no_log = findViewById(R.id.no_log);



        // 戻るボタンクリック
        back_img = findViewById(R.id.back_img);
        back_img.setOnClickListener(view -> onBackClick(view));

        // リストを表示させるリスト項目を管理するListView
        listView = findViewById(R.id.listView);

        // リストを表示する
        refresh.setRefreshing(true);
        try {
            // A failed cast or other error is only printed, leaving the refresh spinner running.
            MyApp app = (MyApp) getApplicationContext();
            // DB保存・更新・読み取りが使用中か確認して未使用時に処理開始（3回トライ）
            Handler handler = new Handler();
            handler.post(new Runnable() {
                // Kept in the one Runnable instance that reposts itself, so it survives between
                // attempts.
                int count = 0;

                @Override
                public void run() {
                    // If the database stays busy, attempts at about 0, 200 and 400 ms only
                    // increase count. The fourth, at about 600 ms, sees count 3 and loads anyway.
                    if (!app.getDb_new_Using() || count >= 3) {
                        reloadLogs(AppListBlockLogActivity.this);
                    } else {
                        count++;
                        handler.postDelayed(this, 200); // 200ms後にリトライ
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // 外部から DB を再読み込みさせるメソッド（内部インスタンスクラスからも呼べるようにする）
    public static void reloadLogs(AppListBlockLogActivity activity) {
        activity.loadLogs();
    }

    public final void loadLogs() {
        // 移行済みフラグを確認
        boolean isMigrated = getSharedPreferences("app", MODE_PRIVATE).getBoolean("isMigrated", false);
        if (isMigrated) {
            // データ取得・処理は非同期で実行して UI スレッドをブロックしない
            // no_log はデータ取得・集計完了後に表示制御する
            no_log.setVisibility(View.GONE);
            // Created on the calling UI thread, so queryLogs' posted blocks run there.
            Handler handler = new Handler();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> queryLogs(handler));
            executor.shutdown();
        } else {
            no_log.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs off the UI thread. A missing column makes getColumnIndexOrThrow throw, which the outer
     * catch handles by only stopping the spinner.
     */
    private void queryLogs(Handler handler) {
        // バックグラウンドで重い処理を実行
        // オフスレッドで実行するため UI を直接更新しない
        try {
            String limit = "10000";
            String orderBy = "id DESC";
            MyDatabaseHelperNew helper = new MyDatabaseHelperNew(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            String[] projection = {
                    "id",
                    "my_string",
                    "my_int1",
                    "my_int2",
                    "my_int3",
                    "my_int4"
            };

            // The query sorts by id descending and limits to 10000 rows, keeping the newest
            // entries. No selection is used, so every row qualifies.
            Cursor cursor = db.query(
                    "my_table_new",
                    projection,
                    null,
                    null,
                    null,
                    null,
                    orderBy,
                    limit);

            logList = new ArrayList<>();

            try {
                while (cursor.moveToNext()) {
                    String text = cursor.getString(cursor.getColumnIndexOrThrow("my_string"));
                    long time = cursor.getLong(cursor.getColumnIndexOrThrow("my_int1"));
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("my_int2"));
                    int call_id = cursor.getInt(cursor.getColumnIndexOrThrow("my_int4"));

                    logList.add(new CustomCheckDataBlockLog(text, time, count, call_id));
                }
            } finally {
                // Closed even when reading a row throws.
                cursor.close();
            }

            // The adapter is backed by this list, and getItem reads from it.
            adapter = new CustomCheckAdapter3(AppListBlockLogActivity.this, logList);


            // 更新処理（UIスレッドに戻す）
            handler.post(() -> {
                try {
                    // The empty view follows the helper's own count rather than logList's size.
                    // The helper is closed only after that count.
                    if (helper.getDataCount() == 0) {
                        no_log.setVisibility(View.VISIBLE);
                    } else {
                        no_log.setVisibility(View.GONE);
                    }
                    helper.close();
                    refresh.setRefreshing(false);
                    listView.setAdapter(adapter);

                    getListView().invalidateViews();

                } catch (Exception e) {
                    e.getStackTrace();
                }
            });


        } catch (Exception e) {
            e.getStackTrace();
            // On failure only the spinner stops; the list keeps whatever adapter it had.
            handler.post(() -> refresh.setRefreshing(false));
        }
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


    public class CustomCheckAdapter3 extends ArrayAdapter<CustomCheckDataBlockLog> {
        public LayoutInflater inflater = null;
        public Context context;
        public SharedPreferences prefs;

        public CustomCheckAdapter3(Context context, List<CustomCheckDataBlockLog> logs) {
            super(context, 0, logs);
            this.context = context;
            prefs = context.getSharedPreferences("app", MODE_PRIVATE);
            try {
                this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        public static void onItemClick(View view) {

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            try {
                ViewHolder holder = null;
                // There is only one view type, so any recycled view carries a ViewHolder tag.
                if (view == null) {
                    // レイアウトファイルから custom_layout_block_log.xml を inflate する
                    view = inflater.inflate(R.layout.custom_layout_block_log, parent, false);
                    holder = new ViewHolder();
                    holder.relativeLayout = view.findViewById(R.id.set);
                    holder.textView_app = view.findViewById(R.id.text10);
                    holder.textView_time = view.findViewById(R.id.text20);
                    holder.textView_count = view.findViewById(R.id.text30);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }


                CustomCheckDataBlockLog data = getItem(position);

                if (data != null) {
                    try {


                        // タイトル設定
                        holder.textView_app.setText(data.text);
                        // 時間設定
                        final LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(data.time), ZoneId.systemDefault());
                        // time is epoch milliseconds converted to the device's zone. The default
                        // pattern shows the month name, a two-digit day and the time.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMMdd HH:mm:ss");
                        //日本語表記
                        if (Locale.getDefault().equals(Locale.JAPAN)){
                            formatter = DateTimeFormatter.ofPattern("MMMd日 HH:mm:ss");
                        }

                        String formattedDateTime = ldt.format(formatter);
                        holder.textView_time.setText(formattedDateTime);

                        // The count label appears only when count exceeds 1.
                        if (data.count > 1){
                            holder.textView_count.setVisibility(View.VISIBLE);
                            holder.textView_count.setText(getString(R.string.adb205,String.valueOf(data.count)));
                        }else {
                            // Recycled rows can come from a row that showed the label, so both
                            // branches set visibility.
                            holder.textView_count.setVisibility(View.GONE);
                        }

                        holder.relativeLayout.setOnClickListener(AppListBlockLogActivity.CustomCheckAdapter3::onItemClick);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            return view;
        }

        public class ViewHolder {
            public RelativeLayout relativeLayout;
            public TextView textView_app;
            public TextView textView_time;
            public TextView textView_count;
        }
    }
}
