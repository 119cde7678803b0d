/*
 * Turns a command tag into the command class of the same name in the command package. The command
 * is added as a type 2 child of the element being read, and it is remembered as the last command.
 */
package com.selririx.mvf.parser.handlers;

import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.ParseContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds the commands of the mvf command package.
 */
public class CommandElementHandler extends ElementHandler {

	protected static String PACK_NAME = "com.selririx.mvf.parser.beans.command.";

	/** The command read last. */
	protected Command currentCommad;

	public CommandElementHandler() {
		super(PACK_NAME, 2);
	}

	@Override
	public void processStartElement(ParseContext context, String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		try {
			Command command = createObject(PACK_NAME, name, attributes);
			add(context, command, 2);
			// Set only after the add succeeds, so a failing tag leaves the previous command in
			// place.
			currentCommad = command;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	/** The command of the class name in packName, with the attributes set. */
	protected Command createObject(String packName, String name, Attributes attributes) throws Exception {
		// Throws ClassCastException when the named class is not a Command. processStartElement
		// wraps that in a SAXException.
		return (Command) create(packName, name, attributes);
	}
}
