// Stand-in for com.gc.materialdesign.views.LayoutRipple, because its library
// (com.github.navasmdc:MaterialDesign) can't be had here. A plain clickable layout
// that takes children; the ripple speed is only stored.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Touches draw nothing here; the library's view paints an expanding ripple.
 */
public class LayoutRipple extends RelativeLayout {
    private int rippleSpeed;

    public LayoutRipple(Context context) {
        super(context);
        setClickable(true);
    }

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setRippleSpeed(int rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }
}
