/*
 * Checked exception that pairs a message with the exception that caused it, passing both straight
 * to Exception.
 */
package com.caldavik.jmustache;

public class MustacheException extends Exception {

    private static final long serialVersionUID = 3225514766086399627L;

    public MustacheException(String message, Exception cause) {
        super(message, cause);
    }

}
