/*
 * Hooks that the Parser calls at a tag's start and end, sharing one ParseContext for the whole
 * parse.
 */
package com.selririx.mvf.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds the element of a tag of a screen file.
 */
public interface XMLElementHandler {

	void processStartElement(ParseContext context, String uri, String localName, String name,
			Attributes attributes) throws SAXException;

	void processEndElement(ParseContext context, String uri, String localName, String name)
			throws SAXException;
}
