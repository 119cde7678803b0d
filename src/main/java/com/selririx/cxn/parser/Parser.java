/*
 * Extends the base parser's handler map so every name in Constants.CUSTOM_COMMAND_TYPES is parsed
 * by the local CommandElementHandler. The base map is filled first, so these entries replace any
 * base handler for the same names.
 */
package com.selririx.cxn.parser;

import com.selririx.mvf.parser.XMLElementHandler;

import java.util.Map;

public class Parser extends com.selririx.mvf.parser.Parser {
    private Map<String, XMLElementHandler> handlers;

    protected void initHandlersMap() {
        super.initHandlersMap();
        handlers = getHandlers();
		// One handler instance serves all the custom names.
		CommandElementHandler customCommandHandler = new CommandElementHandler();
        for (int i = 0; i < Constants.CUSTOM_COMMAND_TYPES.length; i++) {
            handlers.put(Constants.CUSTOM_COMMAND_TYPES[i], customCommandHandler);
        }
    }
}
