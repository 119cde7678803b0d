/*
 * Builds and refreshes an Android TextView for a parsed screen element, resolving text, color,
 * font size, style, alignment and sizes through Mustache templates against the screen or list
 * context. createView obtains the TextView and runs initViewContent, which sets color, gravity,
 * size, background and a line budget (linesNums) from the label height, then calls
 * setGeneralTextVewData to fill and shorten the text. Most helpers read the shared textView field,
 * so createView, getWidthForNaviBar or populateAndroidView must assign it before they run. In
 * lists, populateAndroidView finds the already drawn TextView by this element's hash code and
 * reapplies color, style and text with the row context.
 */
package com.selririx.mvf.parser.beans.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.Container;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.ScreenElement;
import com.selririx.mvf.utility.DrawUtility;
import com.selririx.mvf.utility.Utility;
import com.selririx.mvf.viewcomponents.IListHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

public class label extends BaseView implements IListHandler {
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String FONT_TYPE = "fontType";
    public static final String FONT_SIZE = "fontSize";
    public static final String TEXT_ATTR = "text";
    public static final String TEXT_ALIGMENT_ATR = "textAlignment";
    public static final String TEXT_COLOR_ATR = "textColor";
    public static final String LABEL_HEIGHT = "height";
    public static final String ITALIC = "italic";
    public static final String BOLD = "bold";
    public static final String NORMAL = "normal";
    /**
     * Attribute names this element accepts, handed to the base class through setAttributeArray.
     */
    private final String[] attributArray = new String[]{TEXT_ATTR, TEXT_ALIGMENT_ATR, TEXT_COLOR_ATR,
            FONT_SIZE, LABEL_HEIGHT, BACKGROUND_COLOR, FONT_TYPE};
    private String text;
    private String textAlignment;
    private String textColor;
    private String backgroundColor;
    private String height;
    private String fontSize;
    private String fontType;
    private String fileName;
    private TextView textView;
    /**
     * Number of text lines that fit the label height; computed in initViewContent and read when
     * multi-line text is shortened.
     */
    private int linesNums = 0;
    /**
     * Passed with the padding below to every StaticLayout built for measuring, so measurement uses
     * the same spacing each time.
     */
    private float lineSpacingMultiplier = 1;
    private float lineAdditionalVerticalPadding = 0;
    /**
     * When true, applySizeToFeet also caps a wrap-content width at 500 pixels; initViewContent
     * resets it to false on every call.
     */
    private boolean needSetMaxWidht;

    /**
     * Maps the fontType values "bold", "italic" and "normal" to Typeface style constants; any
     * other resolved value is not found in the map.
     */
    private HashMap<String, Integer> fontStyleMap = new HashMap<String, Integer>();
    /**
     * A color resource id, not a color value; initViewContent converts it with
     * getResources().getColor.
     */
    private int defaultTextColor = android.R.color.black;
    /**
     * Used when fontSize is unset or its resolved value does not parse as a float; setTextSize
     * treats it as scaled pixels.
     */
    private final float DEFAULT_FONT_SIZE = 14;

    public label() {
        super();
        fontStyleMap.put(BOLD, Typeface.BOLD);
        fontStyleMap.put(ITALIC, Typeface.ITALIC);
        fontStyleMap.put(NORMAL, Typeface.NORMAL);
    }

    /**
     * Measures workingText with the TextView's paint, wrapped to the label width, without changing
     * the view text; callers read only getLineCount. The font size is applied first so the paint
     * has the resolved size, and a template error just logs and keeps the previous size.
     */
    private Layout createWorkingLayout(String workingText, Activity activity, Utility utility) {
        try {
            textView.setTextSize(getFontSize(getRoot()));
        } catch (MustacheException e) {
            Log.d("label", "Error in text size parsing!");
        } catch (IOException e) {
            Log.d("label", "Error in text size parsing!");
        }
        Log.e("createWorkingLayout", " " + workingText + textView.getPaint() + "\n " + getLabelWidth(activity, utility));
        return new StaticLayout(workingText, textView.getPaint(), getLabelWidth(activity, utility), Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
    }

    /**
     * Resolves fontSize against the screen context and parses it after trimming, so " 16 " gives
     * 16 while "large" falls back to 14. Besides returning the size, it applies it to textView
     * whenever fontSize is set.
     */
    private float getFontSize(Screen screen) throws MustacheException, IOException {
        float resFontSize = DEFAULT_FONT_SIZE;
        if (fontSize != null) {
            String templFontSize = getMustacheTemplateEngineResult(fontSize, getContext(screen));
            try {
                // A value that is not a number keeps the default size instead of failing the draw.
                resFontSize = Float.valueOf(templFontSize.trim());
            } catch (Exception e) {
            }
            textView.setTextSize(resFontSize);
        }
        return resFontSize;
    }

    /**
     * The reference height is the direct parent's view height when that parent is a BaseView, else
     * the display height; y is resolved against it and passed to getHeightElement as the start
     * offset. Without a height attribute the whole reference height is returned.
     */
    private int getLabelHeight(Activity activity, Utility utility) {
        int startPosY_Int = 0;
        int viewHeight = 0;
        if (getParent() != null && getParent() instanceof BaseView) {
            viewHeight = ((BaseView) getParent()).getViewHeight();
        } else {
            viewHeight = utility.getDisplayHeight();
        }
        startPosY_Int = utility.getYPosition(activity, this, viewHeight, y, getFlexibleMap());

        if (height != null) {
            return utility.getHeightElement(activity, this, viewHeight, height, startPosY_Int, getFlexibleMap());
        }

        return viewHeight;
    }

    /**
     * Returns an empty string when no text attribute is set, so callers never get null.
     */
    private String getLabelText() throws MustacheException, IOException {
        return text != null ? getMustacheTemplateEngineResult(text, getContext(getRoot())) : "";
    }

    /**
     * Reference width is the direct parent BaseView's width, else the display width; x is resolved
     * against it and a width attribute is resolved with that start offset. With no width attribute
     * the result is the parent BaseView's width, or the display width when there is none.
     */
    private int getLabelWidth(Activity activity, Utility utility) {
        int startPosX_Int = 0;
        int viewWidth = 0;
        if (getParent() != null && getParent() instanceof BaseView) {
            viewWidth = ((BaseView) getParent()).getViewWidth();
        } else {
            viewWidth = utility.getDisplayWidth(activity);
        }
        startPosX_Int = utility.getXPosition(activity, this, viewWidth, x, getFlexibleMap());

        if (width != null) {
            viewWidth = utility.getWidthElement(activity, this, viewWidth, width, startPosX_Int, getFlexibleMap());
        } else if (getParent() instanceof BaseView) {
            viewWidth = ((BaseView) getParent()).getViewWidth();
        }
        Log.e("getLabelWidth", "startPosX_Int  " + startPosX_Int + " viewWidth " + viewWidth);
        return viewWidth;

    }

    /**
     * Unlike getLabelWidth, this climbs past non-BaseView parents to the nearest BaseView ancestor
     * for the reference width, then returns x resolved against it in pixels.
     */
    private int getStartXPosition(Activity activity, Utility utility) {
        int startPosX_Int = 0;
        int viewWidth = 0;
        ScreenElement parent = getParent();

        // walk up to the nearest BaseView ancestor
        while (parent != null && !(parent instanceof BaseView)) {
            parent = parent.getParent();
        }
        if (parent instanceof BaseView) {
            viewWidth = ((BaseView) parent).getViewWidth();
        } else {
            viewWidth = utility.getDisplayWidth(activity);
        }
        startPosX_Int = utility.getXPosition(activity, this, viewWidth, x, getFlexibleMap());
        return startPosX_Int;
    }

    /**
     * Returns the existing TextView when there is one, so repeated calls keep a single view; the
     * caller must store the result in textView.
     */
    private TextView getTextView(Activity activity) {
        return this.textView == null ? new TextView(activity) : this.textView;
    }

    /**
     * Any of the three size-to-fit attributes being present, whatever its value, counts as
     * resizable, and resizable labels skip manual shortening.
     */
    private boolean isViewResizible() {
        return this.needSizeHeightToFit != null || this.needSizeWidthToFit != null || this.needSizeToFit != null;

    }

    /**
     * True only on Android N or later when the "Name" preference read in initViewContent equals
     * this screen file name; initViewContent then swaps specific width and x strings.
     */
    private boolean needChangeWidthForms() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && "patient_forms.mvxml".equals(fileName);
    }

    private boolean needChangeWidthPatietInfo() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && "patient_info.mvxml".equals(fileName);
    }

    /**
     * A style value missing from fontStyleMap leaves the typeface unchanged here, unlike
     * populateAndroidView, which falls back to NORMAL.
     */
    private void setFontStyle(Screen screen) throws MustacheException, IOException {
        if (this.fontType != null) {
            String templFontType = getMustacheTemplateEngineResult(this.fontType, getContext(screen));
            Integer fontTypeInt = fontStyleMap.get(templFontType);

            if (fontTypeInt != null) {
                textView.setTypeface(null, fontTypeInt);
            }
        }
    }

    /**
     * Multi-line labels are shortened one character at a time until the text plus "..." fits in
     * linesNums lines, or only "..." is left. Each step rebuilds a layout, so the cost grows with
     * the overflow length. Single-line labels use the built-in end ellipsis instead.
     */
    private void setGeneralTextVewData(Activity activity) throws MustacheException, IOException {
        String textViewText = "";
        // A failed text template is printed and the label continues with empty text rather than
        // aborting.
        try {
            textViewText = getLabelText();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utility utility = new Utility(activity);
        if (!isViewResizible()) {
            if (linesNums > 1) {
                // shorten the text until it fits into the available lines together with "..."
                if (createWorkingLayout(textViewText, activity, utility).getLineCount() > linesNums) {
                    // Example: with linesNums 2 and text wrapping to 3 lines, characters are
                    // dropped from the end until the text plus "..." wraps to 2 lines; the suffix
                    // is then appended once after the loop.
                    while (createWorkingLayout(textViewText + "...", activity, utility).getLineCount() > linesNums) {
                        if (textViewText.length() > 0) {
                            textViewText = textViewText.substring(0, textViewText.length() - 1);
                        } else {
                            // Emptied text ends the loop, leaving only "..." as the label text.
                            break;
                        }
                    }
                    textViewText += "...";
                }
            } else {
                // A line budget of 0 or 1 lands here, relying on the TextView's own end ellipsis.
                textView.setSingleLine(true);
                textView.setEllipsize(TruncateAt.END);
            }

        }
        // Trimming happens after shortening, so trailing spaces before an added "..." stay; style
        // and size are applied after the text, with getFontSize setting the size again.
        textView.setText(textViewText.trim());
        Log.e("TEST", textViewText);

        setFontStyle(getRoot());
        textView.setTextSize(getFontSize(getRoot()));

    }

    /**
     * The minimum height is a fixed 27 (COMPLEX_UNIT_PX leaves it unscaled), and the minimum width
     * is x resolved against a reference width of zero.
     */
    private void setMinimumSizes(Activity activity, Utility utility) {
        textView.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                27, activity.getResources().getDisplayMetrics()));
        textView.setMinimumWidth(utility.getXPosition(activity, this, 0, x, getFlexibleMap()));

    }

    /**
     * Integer division of the layout height by the text size in pixels; a height of 60 with size
     * 28 gives 2, so two lines fit. Layout params must already be set by setViewSize.
     */
    private boolean useMultiLine(Context context) {
        int textHeight = (int) textView.getTextSize();
        return textView.getLayoutParams().height / textHeight >= 2;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public void applySizeToFeet(View innerView) {
        if (innerView.getLayoutParams() != null) {
            if (isSizeHeightToFit()) {
                ViewGroup.LayoutParams params = innerView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                innerView.setLayoutParams(params);
            }
            if (isSizeWidthToFit()) {
                ViewGroup.LayoutParams params = innerView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                innerView.setLayoutParams(params);
                if (this.needSetMaxWidht) {
                    ((TextView) innerView).setMaxWidth(500);
                }
            }
        }
    }

    @Override
    protected View createView(Activity activity, Screen screen) {
        Log.e("label", "label layout");
        // The TextView must exist before initViewContent, which configures it in place.
        textView = getTextView(activity);

        // Template errors are logged and the view is returned with whatever configuration
        // succeeded.
        try {
            initViewContent(activity, screen);
        } catch (MustacheException e) {
            Log.e("label", "Error durring initViewContent()");
        } catch (IOException e) {
            Log.e("label", "Error durring initViewContent()");
        }
        return textView;
    }

    @Override
    protected View drawCurrentElement(Activity activity, Screen screen,
                                      HashMap<Integer, WeakReference<View>> viewHandlesMap)
            throws MustacheException, IOException {
        View retView = super.drawCurrentElement(activity, screen, viewHandlesMap);
        Utility utility = new Utility(activity);
        // Labels inside a fishboneLayout get no minimum sizes; all others get them after the base
        // drawing.
        if (!(getParent() instanceof fishboneLayout)) {
            setMinimumSizes(activity, utility);

        }

        return retView;
    }

    @Override
    public int getWidthForNaviBar(Activity activity) {
        int res = -1;
        Utility utility = new Utility(activity);
        if (isSizeWidthToFit()) {
            textView = getTextView(activity);
            try {
                setGeneralTextVewData(activity);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            res = getStartXPosition(activity, utility) + getViewWidth();
        }
        return res;
    }

    @Override
    public void initViewContent(Activity activity, Screen screen) throws MustacheException, IOException {
        Utility utility = new Utility(activity);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing "Name" preference yields null, which makes both screen-specific width checks
        // false.
        fileName = preferences.getString("Name", null);
        // Color and ellipsize are reset on each call so a previous templated color or truncation
        // mode does not carry over.
        textView.setTextColor(activity.getResources().getColor(defaultTextColor));

        textView.setEllipsize(null);

        if (textColor != null && !textColor.equals("")) {
            String templColor = getMustacheTemplateEngineResult(new String(this.textColor), getContext(screen));
            try {
                // A color string that fails to parse keeps the default color.
                int textColorInt = DrawUtility.getColorFromRgb(templColor);
                textView.setTextColor(textColorInt);
            } catch (Exception e) {
            }
        }

        try {
            Field textViewTextAlignment;
            if (textAlignment != null) {
                // The alignment text is looked up by reflection as a Gravity constant name, so
                // "left" becomes Gravity.LEFT; an unknown name throws and the catch leaves gravity
                // as it was.
                textViewTextAlignment = Gravity.class.getDeclaredField(textAlignment.toUpperCase(Locale.ROOT));
                // that is for vertical
                int textViewTextAlignmentInt = (int) textViewTextAlignment.get(null) | Gravity.CENTER_VERTICAL;
                textView.setGravity(textViewTextAlignmentInt);

            } else {
                textView.setGravity(Gravity.CENTER_VERTICAL);
            }
        } catch (Exception exp) {
        }
        needSetMaxWidht = false;

        // The width and x fields themselves are overwritten, so every later sizing call on this
        // element sees the replaced values.
        if (needChangeWidthPatietInfo() && "51%".equals(width)) {
            width = "45%";
            x = "1%";
        }

        Log.e("LABEL ", "width  " + width + "  x   " + x);

        if (needChangeWidthForms()) {
            if ("100%-3%-39px-20px-70px".equals(width)) {
                width = "40%";
            }

            if ("100%-70px".equals(x)) {
                x = "1%";
            }
        }

        Log.e("LABEL ", "width  " + width + "  x   " + x);
        // Applies the resolved size and position to textView; applySizeToFeet then switches fitted
        // dimensions to WRAP_CONTENT.
        utility.setViewSize(activity, this, getParent(), textView, width,
                height, x, y, getFlexibleMap(), needSizeToFit, "label", true);

        applySizeToFeet(textView);
        if (this.backgroundColor != null) {
            // The background gradient is sized against the display width and height, not against
            // the parent.
            int width_Int = Utility.calculatePixilPosition(activity,
                    utility.getDisplayWidth(activity), this.width);
            int height_Int = Utility.calculatePixilPosition(activity,
                    utility.getDisplayHeight(), this.height);

            Drawable bckgrd = DrawUtility.
                    getGradientDrawable(backgroundColor, width_Int, height_Int);
            this.textView.setBackgroundDrawable(bckgrd);
        }

        textView.setSingleLine(true);
        // Example: a label height of 100, parent padding 10 and line height 30 give (100 - 10) /
        // 30 = 3 lines.
        linesNums = (getLabelHeight(activity, utility) - getParentsPadding()) / textView.getLineHeight();
        textView.setMaxLines(linesNums);

        // Height-to-fit labels wrap freely; otherwise the view goes multi-line only if two text
        // heights fit its layout height, else it keeps one line ending in an ellipsis.
        if (isSizeHeightToFit()) {
            textView.setSingleLine(false);
            textView.setEllipsize(null);
        } else {
            if (useMultiLine(activity)) {
                textView.setSingleLine(false);
            } else {
                textView.setEllipsize(TruncateAt.END);
            }
        }
        setGeneralTextVewData(activity);
    }

    @Override
    public void invalidateSize(Activity activity) {
        super.invalidateSize(activity);
        if (textView == null) {
            // createView already runs initViewContent, so a new view is configured twice on this
            // path.
            createView(activity, getRoot());
        }
        applySizeToFeet(textView);
        try {
            // Runs again so size, line budget and text are recomputed for the new dimensions.
            initViewContent(activity, getRoot());
        } catch (MustacheException e) {
            new RuntimeException(e.getMessage());
        } catch (IOException e) {
            new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void populateAndroidView(Activity activity, com.caldavik.jmustache.Context context, Screen screen, View parentView) throws IOException, MustacheException {
        // The parent view's tag must be a Container whose map links element hash codes to drawn
        // views.
        Container container = (Container) parentView.getTag();
        HashMap<Integer, WeakReference<View>> map = container.getMap();

        // Children are refreshed first, even when this label has no view in the map.
        for (com.selririx.mvf.parser.View childView : getSubViews()) {
            if (childView instanceof IListHandler) {
                ((IListHandler) childView).populateAndroidView(activity, context, screen, parentView);
            }
        }

        // A missing key means this label was not drawn in this row, so only its children are
        // updated.
        if (map.containsKey(this.hashCode())) { // label can be out of a list
            textView = (TextView) map.get(this.hashCode()).get();

            // The row context is stored on the element before color, style and text are resolved
            // again.
            setContext(context);

            if (textColor != null && !textColor.equals("")) {
                String templColor = getMustacheTemplateEngineResult(new String(this.textColor), context);
                try {
                    int textColorInt = DrawUtility.getColorFromRgb(templColor);
                    textView.setTextColor(textColorInt);
                } catch (Exception e) {
                }
            }

            if (this.fontType != null) {
                String templFontType = getMustacheTemplateEngineResult(this.fontType, context);
                Integer fontTypeInt = fontStyleMap.get(templFontType);

                if (fontTypeInt != null) {
                    textView.setTypeface(null, fontTypeInt);
                } else {
                    textView.setTypeface(null, Typeface.NORMAL);
                }
            }
            setGeneralTextVewData(activity);
        }
    }

    @Override
    protected String[] setAttributeArray() {
        return attributArray;
    }
}
