/*
 * Holds the name and message of an exception that stopped execution. Both values are set once in
 * the constructor, read through getters, and shown by toString in the form Exception {name='…',
 * message='…'}.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class DbgpExceptionBreak {
  private String myExceptionName;
  private String myMessage;

  public DbgpExceptionBreak(final String exceptionName, final String message) {
    myExceptionName = exceptionName;
    myMessage = message;
  }

  public String getExceptionName() {
    return myExceptionName;
  }

  public String getMessage() {
    return myMessage;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Exception {");
    // A null name or message is written as the text null by StringBuilder.append.
    sb.append("name='").append(myExceptionName).append('\'');
    sb.append(", message='").append(myMessage).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
