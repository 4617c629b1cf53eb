package com.pelvinix.adapter;

/**
 * Exception thrown when an input file does not have the format
 * that the adapter expects.
 *
 */
public class InvalidFormatException extends Exception {
  public InvalidFormatException() {}

  public InvalidFormatException(String message) {
    super(message);
  }

  public InvalidFormatException(Throwable cause) {
    super(cause);
  }

  public InvalidFormatException(String message, Throwable cause) {
    super(message, cause);
  }
}
