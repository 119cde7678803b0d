/*
 * Handles XML start elements for the custom commands. It asks createObject, given PACK_NAME and
 * the element name, for a Command, ties it to the screen being parsed, and adds it under the
 * current parent element or, with none, to the screen itself. The command then becomes the current
 * parent so nested elements attach to it. Any failure is rethrown as a SAXException.
 */
package com.selririx.cxn.parser;

import com.selririx.mvf.parser.Command;
import com.selririx.mvf.parser.ParseContext;
import com.selririx.mvf.parser.ScreenElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommandElementHandler extends com.selririx.mvf.parser.handlers.CommandElementHandler {
    /**
     * Prefix handed to createObject together with the element name.
     */
    protected static String PACK_NAME = "com.selririx.cxn.parser.command.";

    @Override
    public void processStartElement(ParseContext context, String uri,
                                    String localName, String name, Attributes attributes)
            throws SAXException {
        try {
            Command command = createObject(PACK_NAME,
                    name, attributes);
            command.setRoot(context.getResultScreen());

            ScreenElement currentParentElement = context.getCurrentParentElement();
            command.setParent(currentParentElement);

            if (currentParentElement == null) {
                currentParentElement = context.getCurrentParentElement();
            }

            if (currentParentElement == null) {
                context.getResultScreen().addScreenElement(command.getID(), command,
                        2);
            } else {
                currentParentElement.addScreenElement(command.getID(), command,
                        2);
            }

            context.setCurrentParentElement(command);
            currentCommad = command;
        } catch (Exception e) {
            // Wrapping keeps the SAX method signature while the cause stays attached.
            throw new SAXException(e);
        }

    }
}
