/*
 * Shared renderer for screen templates: a single TemplateCompiler works on a static function
 * registry that initProjectFunctions fills.
 */
package com.selririx.mvf.parser;

import com.caldavik.jmustache.Context;
import com.caldavik.jmustache.FunctionValue;
import com.caldavik.jmustache.MustacheException;
import com.caldavik.jmustache.TemplateCompiler;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders the mustache templates of the screens, with the functions the application registers.
 */
public class MustacheTemplateEngine {

    /**
     * Declared before instance, so the map exists when the compiler is built; the compiler keeps
     * this same map, so functions registered later are still seen.
     */
    private static final Map<String, Class<? extends FunctionValue>> functions = new HashMap<String, Class<? extends FunctionValue>>();

    private static final MustacheTemplateEngine instance = new MustacheTemplateEngine();

    private final TemplateCompiler compiler = new TemplateCompiler(functions);

    public static MustacheTemplateEngine getInstance() {
        return instance;
    }

    public String render(String template, Context context) throws MustacheException {
        return compiler.render(template, context);
    }

    public static void initProjectFunctions(Map<String, Class<? extends FunctionValue>> projectFunctions) {
        // A name that is already present is replaced by the new class.
        functions.putAll(projectFunctions);
    }

}
