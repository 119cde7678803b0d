/*
 * Holds per-row state that ExtendedAdapter stores as a list row's view tag: the cloned view bean
 * drawn for the row, the row's position, the list size, and the view map shared with the screen,
 * so a recycled row can be repopulated.
 */
package com.selririx.mvf;

import android.view.View;

import com.selririx.mvf.parser.beans.view.BaseView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class Container {

	private int elementPosition;
	private int totalElementsCount;
	private BaseView element;
	private HashMap<Integer, WeakReference<View>> hashToView;

	public BaseView getBaseElement() {
		return this.element;
	}

	public HashMap<Integer, WeakReference<View>> getMap() {
		return this.hashToView;
	}

	public int getTotalElementsCount() {
		return this.totalElementsCount;
	}

	public int getelementPosition() {
		return this.elementPosition;
	}

	public void setBaseElement(BaseView element) {
		this.element = element;
	}

	public void setElementPosition(int elementPosition) {
		this.elementPosition = elementPosition;
	}

	public void setMap(HashMap<Integer, WeakReference<View>> hash) {
		this.hashToView = hash;
	}

	public void setTotalElementsCount(int totalElementsCount) {
		this.totalElementsCount = totalElementsCount;
	}

}
