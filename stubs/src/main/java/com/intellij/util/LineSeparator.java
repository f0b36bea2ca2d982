// Stand-in for the IDE platform's LineSeparator: the three line-end conventions.
package com.intellij.util;

public enum LineSeparator {
  LF("\n"), CRLF("\r\n"), CR("\r");

  private final String mySeparatorString;

  LineSeparator(String separatorString) {
    mySeparatorString = separatorString;
  }

  public String getSeparatorString() {
    return mySeparatorString;
  }

  public static LineSeparator getSystemLineSeparator() {
    String s = System.lineSeparator();
    return s.equals("\r\n") ? CRLF : s.equals("\r") ? CR : LF;
  }
}
