/*
 * Base for template functions, which TemplateCompiler creates once per use: it renders the section
 * body through that same compiler and passes the text to the subclass's doFuction.
 */
package com.caldavik.jmustache;

/**
 * Base of the template functions: a tag or section named after a registered function is
 * answered by a fresh instance's getValue.
 */
public abstract class FunctionValue {

    /** The section body as written in the template; null for a plain tag. */
    protected String originalChild;

    /** The compiler that renders the body; set before getValue is called. */
    TemplateCompiler compiler;

    /**
     * Renders the body against ctx and hands the result to doFuction.
     */
    public String getValue(Context ctx) throws MustacheException {
        // A plain tag has no body, so doFuction gets an empty buffer.
        return doFuction(new StringBuffer(compiler.render(originalChild == null ? "" : originalChild, ctx)));
    }

    protected abstract String doFuction(StringBuffer value);

}
