/*
 * Value object for a schema entry, compared without regard to case.
 */
package com.selririx.mvf.db;

/**
 * An entry of sqlite_master: its type (table, view, trigger, index) and name.
 */
public class DBElement {

	private final String type;
	private final String name;

	public DBElement(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DBElement)) {
			return false;
		}
		DBElement other = (DBElement) o;
		return type.equalsIgnoreCase(other.type) && name.equalsIgnoreCase(other.name);
	}

	@Override
	public int hashCode() {
		// Lowercases both parts so that elements equal without regard to case hash alike:
		// ("TABLE", "Site") and ("table", "site") are equal and share a hash.
		return (type.toLowerCase() + ":" + name.toLowerCase()).hashCode();
	}
}
