/*
 * Plain holder for one app-list row. All fields are public and mutable, and only mute is changed
 * after construction, through mute_kirikae.
 */
package jp.gartenia.android.ad_blocker;

import android.graphics.drawable.Drawable;

/**
 * One row of AppListActivity: the app's icon and label, its switch (mute) and its package name.
 */
public class CustomCheckData2 {
    public Drawable img;
    public String text;
    public boolean mute;
    public String package_name;

    public CustomCheckData2(Drawable img, String text, boolean mute, String package_name) {
        this.img = img;
        this.text = text;
        this.mute = mute;
        this.package_name = package_name;
    }

    /**
     * Two calls restore the original value.
     */
    public void mute_kirikae() {
        mute = !mute;
    }
}
