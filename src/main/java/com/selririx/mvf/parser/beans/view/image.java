/*
 * Shows an image view element whose source attribute is a mustache template. The template is
 * rendered against the screen context, the hosting SimpleMvfActivity resolves the result to a
 * stream, and the decoded drawable is stretched to fill the view. As a list handler, it first
 * passes row population on to its IListHandler children. It then takes the row's context, finds
 * this element's ImageView in the row container's map by its hash code and renders the image
 * again.
 */
package com.selririx.mvf.parser.beans.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.Container;
import com.selririx.mvf.parser.MustacheTemplateEngine;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.viewcomponents.IListHandler;
import com.selririx.mvf.viewcomponents.SimpleMvfActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class image extends BaseView implements IListHandler {

	public static final String FLEX_HEIGHT_ATTR = "flexibleHeight";
	public static final String FLEX_WIDTH_ATTR = "flexibleWidth";
	public static final String SOURCE_ATTR = "source";

	private final String[] attributArray = { FLEX_HEIGHT_ATTR, FLEX_WIDTH_ATTR,
			SOURCE_ATTR };

	/**
	 * populateAndroidView reassigns this for each row, so after binding it points at the last
	 * row's ImageView.
	 */
	private ImageView imgView;
	private String source;
	private String sourceParsed;

	@Override
	protected View createView(final Activity activity, Screen parentScreen) {
	
		
		Log.e("image", "image layout");
		imgView = new ImageView(activity);

		initViewContent(activity, parentScreen);
		return imgView;
	}

	@Override
	public void initViewContent(Activity activity, Screen parentScreen) {

		// Declared outside the try so the finally block can close it.
		InputStream ims = null;

		MustacheTemplateEngine engine = MustacheTemplateEngine.getInstance();

		try {
			try {
				sourceParsed = engine.render(this.source,
						getContext(parentScreen));
			} catch (Exception e) {
				// A failed render is wrapped and then caught by the outer catch, which clears the
				// image and logs the name.
				throw new RuntimeException(e);
			}

			// The cast requires a SimpleMvfActivity; a failed cast is also caught below.
			ims = ((SimpleMvfActivity) activity).getResource(sourceParsed,
					activity);

			if (ims != null) {// check if file is exist
				Drawable drawable = Drawable.createFromStream(ims, null);

				imgView.setImageDrawable(drawable);

				// FIT_XY stretches the image to the view's bounds without keeping its aspect
				// ratio.
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);

			} else {

				// Clearing here keeps a reused row from still showing the image from its earlier
				// binding.
				imgView.setImageDrawable(null);
			}
		}

		catch (Exception ex) {

			imgView.setImageDrawable(null);

			Log.d("image", "---exception: file " + sourceParsed
					+ " is not exists");

		} finally {
			// close the stream if it was opened

			if (ims != null) {
				try {
					ims.close();
				} catch (IOException e) {
				}
			}
		}

	}

	@Override
	protected String[] setAttributeArray() {
		return attributArray;
	}

	@Override
	public void populateAndroidView(Activity activity, Context context,
			Screen screen, View view) throws IOException, MustacheException {
		// The row view's tag must be a Container; its map holds weak references keyed by element
		// hash code.
		HashMap<Integer, WeakReference<View>> map = ((Container) view.getTag())
				.getMap();

		for (com.selririx.mvf.parser.View childView : getSubViews()) {

			if (childView instanceof IListHandler) {

				((IListHandler) childView).populateAndroidView(activity,
						context, screen, view);
			}
		}
		// Set before initViewContent so that the row's context is in place when the source is
		// rendered.
		setContext(context);

		if (map.containsKey(this.hashCode())) {

			imgView = (ImageView) map.get(this.hashCode()).get();

			// The weak reference may already be cleared; then this row is skipped.
			if (imgView != null) {

				initViewContent(activity, screen);
			}
		}

	}
}
