package com.selririx.mvf.parser;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.MustacheException;

import java.io.IOException;
import java.util.List;

/**
 * Named rows of the site database, read by an SQL template.
 */
public interface DataSet extends ScreenElement {

	/** One context per row, holding the row's columns by name. */
	List<Context> getResultAsCollection(Screen screen) throws MustacheException, IOException;

	/** Forgets the rows read, so that the next call reads them again. */
	void resetData();
}
