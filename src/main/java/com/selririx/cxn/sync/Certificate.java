package com.selririx.cxn.sync;

/**
 * Declares constants for implementing types: a character array and a length.
 */
public interface Certificate {

	public char[] thomsonReutersCertificate = {};

	int thomsonReutersCertificate_len = 633;
}
