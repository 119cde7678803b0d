/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.zenvetra;

public class DBException extends Exception {

    private static final long serialVersionUID = 7572164195561881364L;

    public DBException(String message) {
        super(message);
    }
}
