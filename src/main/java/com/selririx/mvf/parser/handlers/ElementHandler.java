/*
 * Turns each start tag into a bean by reflection and sets its attributes. The bean is added under
 * the current parent and then becomes the current parent itself. Each end tag moves the current
 * parent one step back up. Start and end tags must pair, as SAX delivers them, for the parent to
 * stay correct.
 */
package com.selririx.mvf.parser.handlers;

import com.selririx.mvf.parser.ParseContext;
import com.selririx.mvf.parser.Screen;
import com.selririx.mvf.parser.ScreenElement;
import com.selririx.mvf.parser.XMLElementHandler;
import com.selririx.mvf.parser.beans.BaseScreenElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds the bean of the class named after the tag, in the handler's package, and adds it to the
 * element being read (the screen at the top) as the given type of child.
 */
public class ElementHandler implements XMLElementHandler {

	private final String packName;
	private final int type;

	public ElementHandler(String packName, int type) {
		this.packName = packName;
		this.type = type;
	}

	@Override
	public void processStartElement(ParseContext context, String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		try {
			add(context, create(packName, name, attributes), type);
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	/** The element read is done: its parent's children are read next. */
	@Override
	public void processEndElement(ParseContext context, String uri, String localName, String name)
			throws SAXException {
		// For a tag a containing b: after b ends the current parent is a again. After a ends it is
		// a's parent, which is null at the top level.
		context.setCurrentParentElement(context.getCurrentParentElement().getParent());
	}

	protected static ScreenElement create(String packName, String name, Attributes attributes)
			throws Exception {
		// The tag name is the simple class name, so with the command package, tag "x" loads
		// com.selririx.mvf.parser.beans.command.x. Case matters, an unknown tag throws
		// ClassNotFoundException, and the class needs a public no-argument constructor.
		BaseScreenElement element = (BaseScreenElement) Class.forName(packName + name).newInstance();
		element.setAttributes(attributes);
		return element;
	}

	protected static void add(ParseContext context, ScreenElement element, int type) {
		Screen screen = context.getResultScreen();
		ScreenElement parent = context.getCurrentParentElement();
		// Every element gets the result screen as its root. A top-level element keeps a null
		// parent but is added to the screen itself.
		element.setRoot(screen);
		element.setParent(parent);
		(parent != null ? parent : screen).addScreenElement(element.getID(), element, type);
		// The new element becomes the parent of the tags read until its end tag.
		context.setCurrentParentElement(element);
	}
}
