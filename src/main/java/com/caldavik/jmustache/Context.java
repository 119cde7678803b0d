/*
 * Named values that templates render: implementations store and look up values by name, and join
 * chains two of them so that lookups fall through to the second while writes stay in the first.
 */
package com.caldavik.jmustache;

/**
 * Values that a template reads by name.
 */
public abstract class Context {

    /** @return the value stored under name, or null when there is none. */
    public abstract Object getValue(String name);

    public abstract void addValue(String name, Object value);

    /**
     * @return a context that looks here first, then in other; values added to it go here.
     */
    public Context join(final Context other) {
        final Context first = this;
        return new Context() {
            @Override
            public Object getValue(String name) {
                Object value = first.getValue(name);
                // Only null falls through, so a false or empty value found here hides the one in
                // other.
                return value != null ? value : other.getValue(name);
            }

            @Override
            public void addValue(String name, Object value) {
                first.addValue(name, value);
            }
        };
    }

}
