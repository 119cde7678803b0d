/*
 * Immutable pair of the error code and message of a failed database call, as returned by
 * IDataBase.getDbError.
 */
package com.selririx.mvf.db;

/**
 * A database failure: the code and the message that the database gave.
 */
public class DbError {

	private final int errorCode;
	private final String errorMessage;

	public DbError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
