/*
 * SAX handler that builds a Screen from a screen file. parse resets its state and runs the SAX
 * parser. startElement makes the root a BaseScreen and routes every other tag to a handler, and
 * endElement hands the trimmed text and the close to that same handler. Two stacks, kept in step
 * with the element nesting, hold each open element's handler and its text.
 */
package com.selririx.mvf.parser;

import com.selririx.mvf.parser.beans.screen.BaseScreen;
import com.selririx.mvf.parser.handlers.CommandElementHandler;
import com.selririx.mvf.parser.handlers.ElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a screen file: its root element is the screen, and every other tag names the bean built
 * for it. Tags without a handler of their own are commands when the mvf command package has a
 * class of that name, and views otherwise.
 */
public class Parser extends DefaultHandler {

	private static final String BEANS_PACKAGE = "com.selririx.mvf.parser.beans.";

	private Map<String, XMLElementHandler> handlers = new HashMap<String, XMLElementHandler>();
	private final XMLElementHandler commandHandler = new CommandElementHandler();
	private final XMLElementHandler viewHandler = new ElementHandler(BEANS_PACKAGE + "view.", 1);
	private ParseContext context;
	private Stack<XMLElementHandler> openHandlers;
	private Stack<StringBuilder> texts;

	public Parser() {
		initHandlersMap();
	}

	/**
	 * Runs from the constructor, so an override runs before the subclass's own field initializers.
	 */
	protected void initHandlersMap() {
		// The 0 matches the data set type of addScreenElement, as the 1 given to the view handler
		// matches views.
		handlers.put("dataSet", new ElementHandler(BEANS_PACKAGE, 0));
	}

	protected Map<String, XMLElementHandler> getHandlers() {
		return handlers;
	}

	public Screen parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		// Fresh state for each parse, so one Parser can read several files one after another.
		context = new ParseContext();
		openHandlers = new Stack<XMLElementHandler>();
		texts = new Stack<StringBuilder>();
		SAXParserFactory.newInstance().newSAXParser().parse(in, this);
		return context.getResultScreen();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		texts.push(new StringBuilder());
		XMLElementHandler handler = null;
		if (context.getResultScreen() == null) {
			BaseScreen screen = new BaseScreen();
			screen.setAttributes(attributes);
			context.setResultScreen(screen);
		} else {
			handler = getHandler(qName);
			handler.processStartElement(context, uri, localName, qName, attributes);
		}
		// The root pushes a null handler, so endElement skips its end tag.
		openHandlers.push(handler);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text goes only to the innermost open element, so a child's text never joins its
		// parent's.
		texts.peek().append(ch, start, length);
	}

	/** The text of an element, trimmed, is its content. */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String text = texts.pop().toString().trim();
		XMLElementHandler handler = openHandlers.pop();
		if (handler != null) {
			if (text.length() > 0) {
				// The text goes to the context's current parent before processEndElement runs, so
				// the element built for this tag must still be current at this point.
				context.getCurrentParentElement().setElementContent(text);
			}
			handler.processEndElement(context, uri, localName, qName);
		}
	}

	private XMLElementHandler getHandler(String name) {
		XMLElementHandler handler = handlers.get(name);
		if (handler == null) {
			try {
				// Class.forName also initializes the class; only whether it exists decides the
				// handler.
				Class.forName(BEANS_PACKAGE + "command." + name);
				handler = commandHandler;
			} catch (ClassNotFoundException e) {
				handler = viewHandler;
			}
		}
		return handler;
	}
}
