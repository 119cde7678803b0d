/*
 * Builds a centered wrap-content RelativeLayout panel and sizes it through setViewSize with a
 * fixed width string of 60 px, whereas leftItem uses dp. View children are marked to ignore
 * attributes before the normal add. invalidateSize only logs, so the size set in createView is not
 * recomputed.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.ScreenElement;
import com.selririx.mvf.utility.Utility;

public class rightItem extends BaseView {
    public static final int LAYOUT_WIDTH = 60; // CONFIG PARAM
    private RelativeLayout panelLayout;

    @Override
    public void addScreenElement(String key, ScreenElement screenElement, int type) {
        // A view (type 1) gets setIgnoreAttr(true) before the normal add; commands and data sets
        // are added as they are.
        if (1 == type) {
            ((BaseView) screenElement).setIgnoreAttr(true);
        }
        super.addScreenElement(key, screenElement, type);
    }

    @Override
    protected View createView(Activity activity, Screen screen) {
        panelLayout = new RelativeLayout(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLayout.setLayoutParams(params);
        panelLayout.setGravity(Gravity.CENTER);

        initViewContent(activity, screen);
        return panelLayout;
    }

    @Override
    public void initViewContent(Activity activity, Screen screen) {
        // Only the width is fixed; height, x and y still come from the element's own attributes.
        new Utility(activity).setViewSize(activity, this, getParent(), panelLayout, LAYOUT_WIDTH + "px",
                height, x, y, getFlexibleMap(),needSizeToFit,"rightitem",false);
    }

    @Override
    public void invalidateSize(Activity activity) {
        Log.d("rightItem", "invalidateSize() invoked");
    }

    @Override
    protected String[] setAttributeArray() {
        //No custom attributes for rightItem
        return null;
    }
}
