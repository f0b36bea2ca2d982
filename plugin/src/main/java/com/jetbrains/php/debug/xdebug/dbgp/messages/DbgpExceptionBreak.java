/*
 * Immutable record of an exception break, holding a name, a message and an optional code, with a
 * toString that renders all three.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.Nullable;

public class DbgpExceptionBreak {
  private final String myExceptionName;
  private final String myMessage;
  private final String myCode;

  public DbgpExceptionBreak(String exceptionName, String message, @Nullable String code) {
    myCode = code;
    myExceptionName = exceptionName;
    myMessage = message;
  }

  public String getExceptionName() {
    return myExceptionName;
  }

  public String getMessage() {
    return myMessage;
  }

  @Nullable
  public String getCode() {
    return myCode;
  }

  @Override
  public String toString() {
    // For name "E", message "m" and no code, this yields Exception {name='E', message='m',
    // code='null'}.
    return "Exception {" +
           "name='" + myExceptionName + '\'' +
           ", message='" + myMessage + '\'' +
           ", code='" + myCode + '\'' +
           '}';
  }
}
