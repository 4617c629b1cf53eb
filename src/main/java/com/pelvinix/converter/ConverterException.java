/*
 * Checked exception thrown when creating or running a converter, optionally wrapping a cause.
 */
package com.pelvinix.converter;

public class ConverterException extends Exception {

    public ConverterException(String msg) {
        super(msg);
    }

    public ConverterException(Throwable cause) {
	// The cause's message becomes this exception's message, so cause must not be null.
	super(cause.getMessage(), cause);
    }

    public ConverterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
