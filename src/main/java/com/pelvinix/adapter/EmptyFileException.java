package com.pelvinix.adapter;

/**
 * Exception thrown when an input file is empty.
 *
 */
public class EmptyFileException extends InvalidFormatException {
  /**
   * Subclass of InvalidFormatException, so handlers catching that type also receive empty-file
   * cases.
   */
  public EmptyFileException() {}

  public EmptyFileException(String message) {
    super(message);
  }

  public EmptyFileException(Throwable cause) {
    super(cause);
  }

  public EmptyFileException(String message, Throwable cause) {
    super(message, cause);
  }
}
