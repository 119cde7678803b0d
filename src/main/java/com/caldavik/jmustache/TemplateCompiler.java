/*
 * Mustache rendering in one left-to-right scan. The private render walks the text and writes
 * literal runs and tag values into a StringBuilder. For each section it first runs itself again in
 * check-only mode to find the matching close tag, then renders the body through renderSection.
 * Section bodies are rendered with the element joined in front of the context, and registered
 * functions are created fresh by reflection for each use and rendered back through this compiler.
 */
package com.caldavik.jmustache;

import java.util.Collection;
import java.util.Map;

/**
 * Renders mustache templates: {{name}} writes the context's value (nothing when absent),
 * {{#name}}...{{/name}} is a section, and a tag or section named after a registered function
 * is answered by that function. Values are written as they are, without escaping: templates
 * build SQL, URLs and HTML alike.
 */
public class TemplateCompiler {

    private final Map<String, Class<? extends FunctionValue>> functions;

    public TemplateCompiler(Map<String, Class<? extends FunctionValue>> functions) {
        this.functions = functions;
    }

    public String render(String template, Context context) throws MustacheException {
        StringBuilder out = new StringBuilder();
        // At the top level there is no enclosing section, so reaching the end of the text is the
        // normal exit.
        render(template, 0, null, context, out);
        return out.toString();
    }

    /**
     * Renders t from pos up to the close tag of section (up to the end when section is null);
     * with a null out it only checks the text and finds that close tag.
     * @return where the close tag starts (the length of t when section is null).
     */
    private int render(String t, int pos, String section, Context ctx, StringBuilder out) throws MustacheException {
        while (true) {
            int open = t.indexOf("{{", pos);
            if (open < 0) {
                if (section != null) {
                    throw new MustacheException("Section " + section + " is not closed", null);
                }
                if (out != null) {
                    out.append(t, pos, t.length());
                }
                return t.length();
            }
            if (out != null) {
                out.append(t, pos, open);
            }
            // Searching from open + 2 keeps the close from matching inside the opening braces; an
            // unclosed tag fails the whole render.
            int close = t.indexOf("}}", open + 2);
            if (close < 0) {
                throw new MustacheException("Tag at " + open + " is not closed", null);
            }
            String tag = t.substring(open + 2, close).trim();
            pos = close + 2;
            if (tag.startsWith("/")) {
                // A close tag at the top level is compared against a null section and always
                // throws, as does one that names another section.
                if (!tag.substring(1).trim().equals(section)) {
                    throw new MustacheException("Close tag " + tag + " does not match section " + section, null);
                }
                // Returns the start of the close tag so the caller can cut the body off just
                // before it.
                return open;
            }
            if (tag.startsWith("#")) {
                String name = tag.substring(1).trim();
                // Check-only pass over the body, recursing through nested sections, so the body's
                // end is known before anything is written.
                int end = render(t, pos, name, ctx, null);
                if (out != null) {
                    renderSection(name, t.substring(pos, end), ctx, out);
                }
                // Skips past the close tag's braces; for "a{{#s}}b{{/s}}c" the body is "b", end is
                // 8 and pos becomes 14, at "c".
                pos = t.indexOf("}}", end) + 2;
            } else if (out != null) {
                // Functions are checked first, so a context value named like a function is never
                // read; a null value writes nothing.
                Object value = functions.containsKey(tag) ? callFunction(tag, null, ctx) : ctx.getValue(tag);
                if (value != null) {
                    out.append(String.valueOf(value));
                }
            }
        }
    }

    private void renderSection(String name, String body, Context ctx, StringBuilder out) throws MustacheException {
        if (functions.containsKey(name)) {
            String value = callFunction(name, body, ctx);
            if (value != null) {
                out.append(value);
            }
            return;
        }
        // A collection repeats the body once per element and writes nothing when empty; any other
        // value skips the body when it is null, Boolean.FALSE or the empty string, and renders it
        // once otherwise, including for "0" or TRUE.
        Object value = ctx.getValue(name);
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                render(body, 0, null, elementContext(element, ctx), out);
            }
        } else if (value != null && !Boolean.FALSE.equals(value) && !"".equals(value)) {
            render(body, 0, null, elementContext(value, ctx), out);
        }
    }

    /** A Context or Map value is joined in front of ctx; any other value leaves ctx as it is. */
    @SuppressWarnings("unchecked")
    private static Context elementContext(Object value, Context ctx) {
        if (value instanceof Context) {
            return ((Context) value).join(ctx);
        }
        if (value instanceof Map) {
            return new MapContext((Map<String, Object>) value).join(ctx);
        }
        return ctx;
    }

    private String callFunction(String name, String body, Context ctx) throws MustacheException {
        FunctionValue function;
        try {
            // Each use makes a new instance through its no-arg constructor, which must be
            // accessible, so functions keep no state between uses; any failure to create one
            // becomes a MustacheException.
            function = functions.get(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new MustacheException("Function " + name + " cannot be created", e);
        }
        function.originalChild = body;
        function.compiler = this;
        return function.getValue(ctx);
    }

}
