/*
 * Lets the table, its cell sequences and its cells share one style. It also reaches the first and
 * last elements of a table, and keeps the last element's y position and height so that the next
 * element can be placed.
 */
package com.selririx.mvf.parser.beans.view;

import com.selririx.mvf.utility.strategy.table.BaseTableStyle;

/**
 * An element of a table: the table itself, its cell sequences and their cells.
 */
public interface ITableElement {

	BaseTableStyle getTableStyle();

	/** Whether the rows of the table are all of one kind of cell. */
	boolean isContainsSameTypeCells();

	ITableElement getFirstElement();

	void setFirstElement(ITableElement newElement);

	ITableElement getLastElement();

	void setLastElement(ITableElement newElement);

	int getLastElementPositionY();

	void putLastElementHeight(int height, Boolean firstClear);
}
