/*
 * Checked exception that JSONServerClient's call() throws for any IOException, keeping it as the
 * cause.
 */
package com.bridera.drupalcloud;

/**
 * Thrown when the site can't be reached at all. A reply from the site, even an error, is not
 * this exception.
 */
public class ServiceNotAvailableException extends Exception {

	public ServiceNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
