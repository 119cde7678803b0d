/*
 * Feeds a list with one row per template context. Each new row inflates the cell layout, clones
 * the first sub-view bean, binds it to that row's context, draws it into the row, and stores the
 * bean with its position and count in a Container tag. Recycled rows take the Container back from
 * the tag and repopulate the same bean, as a cell, with the new position's context. The parent
 * screen supplies the shared hash-to-view map and the drawing target.
 */
package com.selririx.mvf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.caldavik.jmustache.MustacheException;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.beans.view.BaseView;
import com.selririx.mvf.parser.beans.view.cell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExtendedAdapter extends BaseAdapter {

	private List<com.caldavik.jmustache.Context> contextList;
	private View drawed;
	private Screen parentScreen;
	private ArrayList<com.selririx.mvf.parser.View> subViews;
	private Context context;

	public ExtendedAdapter(Context context, Screen parentScreen,
			List<com.caldavik.jmustache.Context> contextList,
			List<com.selririx.mvf.parser.View> subViews) {
		this.context = context;
		// The list must be an ArrayList, or the cast fails with ClassCastException during
		// construction.
		this.subViews = (ArrayList<com.selririx.mvf.parser.View>) subViews;
		this.parentScreen = parentScreen;
		this.contextList = contextList;
	}

	public int getCount() {
		return this.contextList != null ? this.contextList.size() : 0;
	}

	public Object getItem(int position) {
		return this.contextList != null
				&& this.contextList.size() > position ? this.contextList
				.get(position) : null;
	}

	public long getItemId(int position) {
		// Positions past the end give id 0 rather than failing; inside the list, the id is the
		// position itself.
		return this.contextList == null
				|| this.contextList.size() <= position ? 0 : position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cell_row, null);
				v.setBackgroundColor(Color.TRANSPARENT);
				// The first sub-view acts as the template, and cloning it means each row's context
				// is set on a separate bean rather than on the shared template.
				BaseView myBaseElement = (BaseView) ((BaseView) this.subViews
						.get(0)).clone();
				com.caldavik.jmustache.Context currentRowContext = this.contextList.get(position);
				myBaseElement.setContext(currentRowContext);
				this.drawed = myBaseElement.draw((Activity) this.context,
						this.parentScreen, this.parentScreen.getHashToViewHandler());
				Container container = new Container();
				container.setBaseElement(myBaseElement);
				container.setMap(this.parentScreen.getHashToViewHandler());

				container.setElementPosition(position);
				container.setTotalElementsCount(this.contextList.size());
				v.setTag(container);
				((ViewGroup) v).removeView(this.drawed);
				((ViewGroup) v).addView(this.drawed);
			} else {
				// reuse the recycled row and repopulate it for this position
				Container container = (Container) v.getTag();
				container.setElementPosition(position);
				container.setTotalElementsCount(this.contextList.size());
				v.setTag(container);
				com.caldavik.jmustache.Context currentRowContext = this.contextList.get(position);
				((cell) container.getBaseElement()).populateAndroidView((Activity)this.context,
						currentRowContext, this.parentScreen, v);
			}
		} catch (IOException e) {
			// Errors are only logged, so the row is returned as built so far, possibly empty or
			// still showing data from an earlier position.
			e.printStackTrace();
		} catch (MustacheException e) {
			e.printStackTrace();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return v;
	}

}
