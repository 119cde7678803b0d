/*
 * Builds a fixed-width panel: createView makes a centered RelativeLayout and sizes it to
 * LAYOUT_WIDTH dp, also storing that width in pixels on the element. The activity saved in
 * createView is used by getViewHeight, so that method needs createView to have run. invalidateSize
 * only logs, so the panel keeps its first size.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.utility.Utility;

public class leftItem extends BaseView {
    public static final int LAYOUT_WIDTH = 60; // CONFIG PARAM

    private RelativeLayout panelLayout;
    private Activity activity;

    @Override
    protected View createView(Activity activity, Screen screen) {
        this.activity = activity;
        panelLayout = new RelativeLayout(activity);

        initViewContent(activity, screen);
        return panelLayout;
    }

    @Override
    public int getViewHeight() {
        // Reports the same dp constant as the height, converted to pixels with the activity saved
        // earlier.
        return Utility.getPxFromDip(activity, LAYOUT_WIDTH);
    }

    @Override
    public void initViewContent(Activity activity,
                                Screen screen) {
        setViewWidth(Utility.getPxFromDip(activity, LAYOUT_WIDTH));

        // Sizing receives the string "60dp", the same width as the stored view width above.
        new Utility(activity).setViewSize(activity, this, getParent(),
                panelLayout, LAYOUT_WIDTH + "dp", height, x, y, getFlexibleMap(), needSizeToFit, "leftitem", false);
        panelLayout.setGravity(Gravity.CENTER);

    }

    @Override
    public void invalidateSize(Activity activity) {
        Log.d("leftItem", "invalidateSize() invoked");
    }

    @Override
    protected String[] setAttributeArray() {
        return null;
    }
}
