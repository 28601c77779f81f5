/*
 * Application whose class initializer loads native-lib before any instance exists; db_new_Using is
 * @Volatile, so a write by one thread is seen by the others at once.
 */
package jp.gartenia.android.ad_blocker

import android.app.Application

/**
 * db_new_Using is true while MyDatabaseHelperNew writes, so readers wait and retry.
 */
class MyApp : Application() {
    @Volatile
    var db_new_Using = false

    companion object {
        init {
            // ServerSelector's external functions live here; AdsStopActivity builds one as a field.
            System.loadLibrary("native-lib")
        }
    }
}
