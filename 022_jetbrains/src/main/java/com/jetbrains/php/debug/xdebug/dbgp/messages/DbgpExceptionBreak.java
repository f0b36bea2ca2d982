/*
 * Holds an exception's name, message and optional code, all set only in the constructor and read
 * back through getters; toString prints the three as Exception {name='…', message='…', code='…'}.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.Nullable;

public class DbgpExceptionBreak {

  private String myExceptionName;
  private String myMessage;
  private String myCode;

  public DbgpExceptionBreak(String exceptionName, String message, @Nullable String code) {
    // Code may be null, and toString then prints code='null'.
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
    return "Exception {" +
      "name='" + myExceptionName + '\'' +
      ", message='" + myMessage + '\'' +
      ", code='" + myCode + '\'' +
      '}';
  }
}
