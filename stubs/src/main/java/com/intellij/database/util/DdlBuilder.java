// Stand-in for the database plug-in's DdlBuilder: collects the text of one SQL statement.
package com.intellij.database.util;

public class DdlBuilder {
  private final StringBuilder myText = new StringBuilder();

  public DdlBuilder plain(String s) {
    myText.append(s);
    return this;
  }

  public String getStatement() {
    return myText.toString();
  }
}
