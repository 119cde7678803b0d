/*
 * Fills an Android RadioGroup with radio items built from data set rows. initViewContent resolves
 * the templated dataProvider, clones each parsed sub view for every row, gives the clone that row
 * as context, draws it, assigns an id of row index plus 1000, and checks it when the item reports
 * checked. The clones replace the element's sub view list, while the parsed originals stay in
 * templates so a redraw clones from them again. The group is then sized from its templated width
 * and height, and populateAndroidView later only reattaches the drawn RadioGroup for a list row.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.Container;
import com.selririx.mvf.parser.DataSet;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.utility.Utility;
import com.selririx.mvf.viewcomponents.IListHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class radioGroup extends BaseView implements IListHandler {
    private static final String DATA_PROVIDER = "dataProvider";
    private final String[] attributArray = {DATA_PROVIDER};
    /**
     * Offset added to the row index to form view ids; row 0 gets id 1000, and radioGroup.check
     * uses the same id.
     */
    private final int ID_COEF = 1000;
    private String dataProvider;
    /**
     * Row count of the resolved data set, recomputed on every initViewContent.
     */
    private int subElementsCount;
    private RadioGroup radioGroup;
    /** The sub views as parsed; a redraw clones these, not the clones drawn before. */
    private ArrayList<com.selririx.mvf.parser.View> templates;

    @Override
    protected View createView(Activity activity, Screen screen) throws MustacheException, IOException {
        radioGroup = new RadioGroup(activity);

        initViewContent(activity, screen);
        return radioGroup;
    }

    public void drawSubElements(Activity activity, Screen screen) throws MustacheException, IOException {
    }

    @Override
    public void initViewContent(Activity activity, Screen screen) throws MustacheException, IOException {
        com.selririx.mvf.parser.View template;
        radioItem item;
        View currentView;
        Context superContext;
        DataSet data_set;
        ArrayList<com.selririx.mvf.parser.View> subViewsList = new ArrayList<com.selririx.mvf.parser.View>();
        // dataProvider may be a templated string, so the provider is reset before resolving it
        setProvider(null);

        String dataProviderString =
                getMustacheTemplateEngineResult(this.dataProvider,
                        getContext(screen));
        setProvider(dataProviderString);

        // The resolved provider string, not the raw attribute, selects the data set.
        data_set = getDataSet(dataProviderString, screen);
        subElementsCount = data_set.getResultAsCollection(screen).size();
        if (templates == null) {
            // Captured only on the first call; later calls would otherwise clone the items stored
            // by setSubViewsList.
            templates = new ArrayList<com.selririx.mvf.parser.View>(getSubViews());
        }
        for (int i = 0; i < subElementsCount; i++) {
            // The clone's context below is row i joined with this same row.
            superContext = data_set.getResultAsCollection(screen).get(i);

            Iterator<com.selririx.mvf.parser.View>
                    itr = templates.iterator();
            while (itr.hasNext()) {
                template = itr.next();
                try {
                    // Every sub view must be a radioItem and a BaseView, or the cast fails; a
                    // clone failure is rethrown unchecked.
                    item = (radioItem) ((BaseView) template).clone();
                    currentView = null;
                    item
                            .setContext(data_set.getResultAsCollection(screen).get(i)
                                    .join(superContext));
                    currentView = item.draw(activity, screen, screen.getHashToViewHandler());
                    // With several templates per row, all items of one row share the same id.
                    currentView.setId(i + ID_COEF);
                    radioGroup.addView(currentView);
                    if (item.isChecked()) {
                        // RadioGroup keeps one checked id, so when several rows are checked the
                        // last one drawn stays checked.
                        radioGroup.check(i + ID_COEF);
                    }
                    subViewsList.add(item);

                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        setSubViewsList(subViewsList);
        Utility utility = new Utility(activity);
        String width_String = getMustacheTemplateEngineResult(width,
                getContext(screen));
        String height_String = getMustacheTemplateEngineResult(height,
                getContext(screen));
        int width_Int = utility.getViewWidth(getParent(), this,
                width_String, x, getFlexibleMap());
        int height_Int = utility.getViewHeight(
                getParent(), this, height_String, y, getFlexibleMap());
        // Explicit layout params are set from the resolved sizes before setViewSize applies the
        // raw width and height strings.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width_Int, height_Int);
        radioGroup.setLayoutParams(params);
        utility.setViewSize(activity, this, getParent(),
                radioGroup, width, height, x, y, getFlexibleMap(), needSizeToFit, "radio", false);
    }

    @Override
    public void invalidateSize(Activity activity) {
        super.invalidateSize(activity);
        applySizeToFeet(radioGroup);
    }

    @Override
    public void populateAndroidView(Activity activity, Context context,
                                    Screen screen, View parentView) throws IOException, MustacheException {
        HashMap<Integer, WeakReference<View>> map = ((Container) parentView.getTag()).getMap();

        for (com.selririx.mvf.parser.View childView : getSubViews()) {
            if (childView instanceof IListHandler) {
                ((IListHandler) childView).populateAndroidView(activity,
                        context, screen, parentView);
            }
        }
        setContext(context);

        if (map.containsKey(this.hashCode())) {
            radioGroup = (RadioGroup) map.get(this.hashCode()).get();
        }
    }

    @Override
    protected String[] setAttributeArray() {
        return this.attributArray;
    }
}
