/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.torterex.appagrapha.plugin.exceptions;

public class CouldNotUpdateDatabaseException {
	
}
