package com.pelvinix.adapter;

import java.io.IOException;

/**
 * Exception thrown when an operation is attempted on a closed stream.
 *
 */
public class StreamClosedException extends IOException {

  public StreamClosedException() {}

  public StreamClosedException(String s) {
    super(s);
  }

  public StreamClosedException(Throwable cause) {
    super();
    // The cause is attached through initCause, which may be called only once per exception.
    this.initCause(cause);
  }

  public StreamClosedException(String message, Throwable cause) {
    super(message);
    this.initCause(cause);
  }
}
