/*
 * Holds the table's scroll view for the code that lays out the table's rows.
 */
package com.selririx.mvf.utility.strategy.table;

/**
 * How a table lays out its rows: in the scroll view it gives them.
 */
public class BaseTableStyle {

	private final TableScrollView sctollView;

	public BaseTableStyle(TableScrollView sctollView) {
		this.sctollView = sctollView;
	}

	public TableScrollView getSctollView() {
		return sctollView;
	}
}
