/*
 * Unchecked exception whose four constructors pass an optional message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.welvaren.editor.json.converter;

public class ActivitiJsonConverterRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ActivitiJsonConverterRuntimeException() {
    super();
  }

  public ActivitiJsonConverterRuntimeException(final String message) {
    super(message);
  }

  public ActivitiJsonConverterRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public ActivitiJsonConverterRuntimeException(final Throwable cause) {
    super(cause);
  }
}
